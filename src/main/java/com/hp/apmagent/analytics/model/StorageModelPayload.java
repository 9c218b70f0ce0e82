/*
 * Wraps one LinkedHashMap under the JSON key "11.11", so it serializes as a nested object of an
 * analytics event; the setter keeps the given reference.
 */
package com.hp.apmagent.analytics.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.apmagent.model.IAnalyticsEventPayload;

import java.util.LinkedHashMap;

public class StorageModelPayload implements IAnalyticsEventPayload {

    @SerializedName("11.11")
    @Expose
    private LinkedHashMap mobileStorage;

    public LinkedHashMap getMobileStorage() {
        return mobileStorage;
    }

    public void setMobileStorage(LinkedHashMap mobileStorage) {
        this.mobileStorage = mobileStorage;
    }

}
