/*
 * Wraps a customer map as one analytics event under the single serialized key "11.6".
 * setCustomerModel stores the given raw LinkedHashMap by reference, and getCustomerModel returns
 * that same object.
 */
package com.hp.apmagent.analytics.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.apmagent.model.IAnalyticsEventPayload;

import java.util.LinkedHashMap;

public class CustomerModelPayload implements IAnalyticsEventPayload {

    @Expose
    @SerializedName("11.6")
    private LinkedHashMap mCustomer;

    public CustomerModelPayload(){
    }

    public LinkedHashMap getCustomerModel() {
        return mCustomer;
    }

    public void setCustomerModel(LinkedHashMap mCustomer) {
        this.mCustomer = mCustomer;
    }


}
