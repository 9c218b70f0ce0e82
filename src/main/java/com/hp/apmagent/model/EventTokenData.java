/*
 * Holds the tenant and sub values that Gson maps to the JSON keys of the same names.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EventTokenData {

    /**
     * Fields start null, so a key missing from the JSON leaves its getter returning null.
     */
    @Expose
    @SerializedName("tenant")
    private String tenant = null;
    @Expose
    @SerializedName("sub")
    private String sub = null;

    public String getSub() {
        return sub;
    }

    public String getTenant() {
        return tenant;
    }

    public void setSub(String sub) {
        this.sub = sub;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }
}
