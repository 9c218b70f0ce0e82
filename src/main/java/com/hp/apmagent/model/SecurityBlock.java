/*
 * Gson model pairing a timestamp with the device public key, under the JSON keys "timestamp" and
 * "device_pub_key".
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Holds the timestamp and device public key values.
 * {
 * "timestamp": "...",
 * "device_pub_key": "<device-public-key>"
 * }
 */
public class SecurityBlock {

    /**
     * Both fields are public and also have accessors, and both start null until they are set or
     * filled from JSON.
     */
    @Expose
    @SerializedName("timestamp")
    public String mTimeStamp = null;

    @Expose
    @SerializedName("device_pub_key")
    public String mDevicePublicKey = null;

    public String getDevicePublicKey() {
        return mDevicePublicKey;
    }

    public String getTimeStamp() {
        return mTimeStamp;
    }

    public void setDevicePublicKey(String devicePublicKey) {
        mDevicePublicKey = devicePublicKey;
    }

    public void setTimeStamp(String timeStamp) {
        mTimeStamp = timeStamp;
    }
}
