/*
 * Wraps one LinkedHashMap under the JSON key "11.10", so it serializes as one nested object of an
 * analytics event; the setter stores the given map reference as it is.
 */
package com.hp.apmagent.analytics.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.apmagent.model.IAnalyticsEventPayload;

import java.util.LinkedHashMap;

public class NetworkUtilizationModelPayload implements IAnalyticsEventPayload {

    @SerializedName("11.10")
    @Expose
    private LinkedHashMap mNetworkUtilizationModel;

    public LinkedHashMap getNetworkUtilizationModel() {
        return mNetworkUtilizationModel;
    }

    public void setNetworkUtilizationModel(LinkedHashMap networkUtilizationModel) {
        this.mNetworkUtilizationModel = networkUtilizationModel;
    }

}
