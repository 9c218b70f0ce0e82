/*
 * Wraps an application-utilization map as one analytics event, exposed under the single serialized
 * key "11.7". The map is a raw LinkedHashMap, the same class AppUtilizationModel.getOrderMap
 * returns, and is stored and returned by reference.
 */
package com.hp.apmagent.analytics.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.apmagent.model.IAnalyticsEventPayload;

import java.util.LinkedHashMap;

public class AppUtilizationModelPayload implements IAnalyticsEventPayload {


    @Expose
    @SerializedName("11.7")
    private LinkedHashMap appUtilizationModel;

    public AppUtilizationModelPayload(){ }

    public LinkedHashMap  getAppUtilizationModel() {
        return appUtilizationModel;
    }

    public void  setAppUtilizationModel(LinkedHashMap appUtilizationModel) {
        this.appUtilizationModel = appUtilizationModel;
    }

}
