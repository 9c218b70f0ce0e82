/*
 * Wraps a memory map as one analytics event under the single serialized key "11.12". The setter
 * stores the raw LinkedHashMap by reference, and the getter returns that same object.
 */
package com.hp.apmagent.analytics.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.apmagent.model.IAnalyticsEventPayload;

import java.util.LinkedHashMap;

public class MemoryModelPayload implements IAnalyticsEventPayload {

    @Expose
    @SerializedName("11.12")
    private LinkedHashMap mobileMemory;

    public MemoryModelPayload() {
    }

    public LinkedHashMap getMobileMemory() {
        return mobileMemory;
    }

    public void setMobileMemory(LinkedHashMap mobileMemory) {
        this.mobileMemory = mobileMemory;
    }

}
