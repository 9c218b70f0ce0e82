/*
 * Gson model with a single string field, stored under the JSON key "pin" although the accessors
 * call it the pin type.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Represents the pinType.
 */
public class LockDeviceProperties {
    @Expose
    @SerializedName("pin")
    private String mPinType;

    public String getPinType() {
        return mPinType;
    }

    public void setPinType(String pinType) {
        mPinType = pinType;
    }
}
