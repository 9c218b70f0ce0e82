package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * This class is used as the properties in Operating System of the Device.
 */
public class OSProperties {
    @Expose
    @SerializedName("vendor")
    private String mVendor;

    @Expose
    @SerializedName("version")
    private String mVersion;

    @Expose
    @SerializedName("name")
    private String mName;

    public String getOsVendor() {
        return mVendor;
    }

    public String getOsVersion() {
        return mVersion;
    }

    public String getOSName() {
        return mName;
    }

    public void setOsVendor(String vendor) {
        mVendor = vendor;
    }

    public void setOsVersion(String version) {
        mVersion = version;
    }

    public void setOSName(String name) {
        mName = name;
    }

}
