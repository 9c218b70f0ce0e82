/*
 * Plain public string fields that Gson maps to the capitalised JSON keys named in each
 * SerializedName annotation.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NetworkTypeChangeProperties {
    @Expose
    @SerializedName("BSSID")
    public String bssid;

    @Expose
    @SerializedName("MACAddress")
    public String macAddress;

    @Expose
    @SerializedName("IPV4Internal")
    public String ipv4Internal;

    @Expose
    @SerializedName("MediaState")
    public String mediaState;

    @Expose
    @SerializedName("IPV6Internal")
    public String ipv6Internal;

    @Expose
    @SerializedName("Name")
    public String name;

    @Expose
    @SerializedName("NetworkType")
    public String networkType;

    /**
     * Fields start null, and a default Gson instance leaves null fields out when it writes JSON.
     */
    @Expose
    @SerializedName("Detected")
    public String detected;

}
