/*
 * Gson model for one IP configuration of a network, holding address, gateway and mask as strings,
 * with an equals used to tell whether that configuration has changed.
 */
package com.hp.apmagent.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Represents the Network Address Properties in the Network of the Device.
 */
public class NetworkAddressProperties {
    @Expose
    @SerializedName("address")
    private String mAddress;

    @Expose
    @SerializedName("gateway")
    private String mGateway;

    @Expose
    @SerializedName("mask")
    private String mMask;

    public String getAddress() {
        return mAddress;
    }

    public String getGateway() {
        return mGateway;
    }

    public String getMask() {
        return mMask;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public void setGateway(String gateway) {
        mGateway = gateway;
    }

    public void setMask(String mask) {
        mMask = mask;
    }

    @Override
    public boolean equals(Object networkAddressObj) {
        // Any object of another type, including null, is unequal.
        if (!(networkAddressObj instanceof NetworkAddressProperties)) {
            return false;
        }

        NetworkAddressProperties networkAddress = (NetworkAddressProperties) networkAddressObj;

        // Address, mask and gateway must all match. A pair matches when both sides are empty or
        // when the strings are equal ignoring case, so "FE80::1" and "fe80::1" match.
        return (((TextUtils.isEmpty(mAddress) && TextUtils.isEmpty(networkAddress.mAddress)) || mAddress != null && mAddress
                .equalsIgnoreCase(networkAddress.mAddress))
                && ((TextUtils.isEmpty(mMask) && TextUtils.isEmpty(networkAddress.mMask)) || mMask != null && mMask
                .equalsIgnoreCase(networkAddress.mMask)) && ((TextUtils.isEmpty(mGateway) && TextUtils.isEmpty(networkAddress.mGateway)) || mGateway != null && mGateway
                .equalsIgnoreCase(networkAddress.mGateway)));
    }
}
