/*
 * Wraps one LinkedHashMap under the JSON key "11.5", so it is serialized as a single nested object
 * of an analytics event; the setter keeps the given reference without copying or checking it.
 */
package com.hp.apmagent.analytics.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.apmagent.model.IAnalyticsEventPayload;

import java.util.LinkedHashMap;

public class MobileBatteryModelPayload implements IAnalyticsEventPayload {

    @SerializedName("11.5")
    @Expose
    private LinkedHashMap mMobileBatteryModel;

    public LinkedHashMap getMobileBatteryModel() {
        return mMobileBatteryModel;
    }

    public void setMobileBatteryModel(LinkedHashMap mobileBatteryModel) {
        this.mMobileBatteryModel = mobileBatteryModel;
    }

}
