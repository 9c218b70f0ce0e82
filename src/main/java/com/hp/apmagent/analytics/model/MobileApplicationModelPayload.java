/*
 * Wraps a mobile-application map as one analytics event under the single serialized key "11.8".
 * The setter stores the raw LinkedHashMap by reference, and the getter returns that same object.
 */
package com.hp.apmagent.analytics.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.apmagent.model.IAnalyticsEventPayload;

import java.util.LinkedHashMap;

public class MobileApplicationModelPayload implements IAnalyticsEventPayload {

    @Expose
    @SerializedName("11.8")
    private LinkedHashMap mobileAppModel;

    public MobileApplicationModelPayload(){ }

    public LinkedHashMap  getMobileAppModel() {
        return mobileAppModel;
    }

    public void  setMobileAppModel(LinkedHashMap mobileAppModel) {
        this.mobileAppModel = mobileAppModel;
    }

}
