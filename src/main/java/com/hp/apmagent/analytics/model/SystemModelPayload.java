/*
 * Wraps one untyped LinkedHashMap as an analytics payload that Gson writes under the key "11.4";
 * the setter stores the caller's map itself, so later changes to it show in the payload.
 */
package com.hp.apmagent.analytics.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.apmagent.model.IAnalyticsEventPayload;

import java.util.LinkedHashMap;

public class SystemModelPayload implements IAnalyticsEventPayload {
    @Expose
    @SerializedName("11.4")
    private LinkedHashMap hardwareHealth;

   public LinkedHashMap getHardwareHealth() {
        return hardwareHealth;
    }

    public void setHardwareHealth(LinkedHashMap hardwareHealth) {
        this.hardwareHealth = hardwareHealth;
    }
}
