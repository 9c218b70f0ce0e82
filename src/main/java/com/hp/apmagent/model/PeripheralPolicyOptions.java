/*
 * Gson model for a peripheral (camera) policy: whether the peripheral is to be disabled.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PeripheralPolicyOptions extends CommandOptions {

    @Expose
    @SerializedName("state")
    private boolean mState;

    public boolean getState() {
        return mState;
    }
}
