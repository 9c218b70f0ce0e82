/*
 * Describes one device network read from or written as JSON: its type, connection flag, name, IPv4
 * and IPv6 configurations and a free-form detail object. equals identifies a network by name and
 * type only, while isChanged compares the state that can vary for the same network. Before
 * comparing, isChanged rewrites this instance's detail object into WLANProperties or
 * WWANProperties so that those types decide equality, which means the check modifies the object it
 * is called on.
 */
package com.hp.apmagent.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * Represents the fields of a Network of the device, serialized with Gson. This helps in comparing two
 * Network objects for changes to their properties.
 */
public class NetworkProperties {
    @Expose
    @SerializedName("network_type")
    private String mNetworkTypeName;

    @Expose
    @SerializedName("connected")
    private boolean mIsConnected;

    @Expose
    @SerializedName("name")
    private String mName;

    @Expose
    @SerializedName("ipv4")
    private NetworkAddressProperties mIPV4;

    @Expose
    @SerializedName("ipv6")
    private NetworkAddressProperties mIPV6;

    /**
     * Typed as Object so it can hold either kind of detail, and isChanged replaces it with a
     * concrete type.
     */
    @Expose
    @SerializedName("properties")
    private Object mProperties;

    /**
     * Compares this network object with the argument, based on the name and the network type (ignoring case).
     *
     * @param networkObj
     *            - network object to compare with this instance.
     * @return true if the two Network objects have the same name and network type, false otherwise.
     */
    @Override
    public boolean equals(Object networkObj) {
        if (!(networkObj instanceof NetworkProperties)) {
            return false;
        }

        NetworkProperties network = (NetworkProperties) networkObj;

        // Name and type each match when both are empty or equal ignoring case; connection state,
        // addresses and details are not part of identity.
        return ((TextUtils.isEmpty(mName) && TextUtils.isEmpty(network.mName)) || mName != null && mName.equalsIgnoreCase(network.mName))
                && ((TextUtils.isEmpty(mNetworkTypeName) && TextUtils.isEmpty(network.mNetworkTypeName)) || mNetworkTypeName != null && mNetworkTypeName
                        .equalsIgnoreCase(network.mNetworkTypeName));
    }

    public boolean getIsConnected() {
        return mIsConnected;
    }

    public String getName() {
        return mName;
    }

    public Object getNetworkDetailProperties() {
        return mProperties;
    }

    public String getNetworkTypeName() {
        return mNetworkTypeName;
    }

    public NetworkAddressProperties getmIPV4() {
        return mIPV4;
    }

    public NetworkAddressProperties getmIPV6() {
        return mIPV6;
    }

    /**
     * Checks if the passed argument properties has changes compared to the current instance. The detail properties
     * of this instance are first converted to WLANProperties or WWANProperties, then the connection state, the detail
     * properties and the IPv4 and IPv6 addresses are compared.
     *
     * @param updatedProperties
     *            - Properties object with which the properties of this object is to be verified for change.
     * @return true if properties have changed, false otherwise.
     */
    public boolean isChanged(NetworkProperties updatedProperties) {
        Gson gson = new Gson();
        // A round trip through JSON converts whatever object the detail field holds into the
        // concrete class chosen below.
        String json = gson.toJson(mProperties);
        // Only a type name equal to "WLAN" ignoring case selects WLANProperties; every other name
        // selects WWANProperties.
        if(mNetworkTypeName.equalsIgnoreCase("WLAN")){
            Type wLANPropertiesType = new TypeToken<WLANProperties>() {}.getType();
            mProperties = gson.fromJson(json, wLANPropertiesType);
        }else{
            Type wWANPropertiesType = new TypeToken<WWANProperties>() {}.getType();
            mProperties = gson.fromJson(json, wWANPropertiesType);
        }

        // Reports a change when the connection flag differs, or when this side's details, IPv4 or
        // IPv6 are non-null and unequal to the updated ones. A null on this side skips that part,
        // so moving from no IPv4 to an IPv4 address does not by itself count as a change.
        return mIsConnected != updatedProperties.mIsConnected
                || ((mProperties != null && !mProperties.equals(updatedProperties.mProperties)))
                || (mIPV4 != null && !mIPV4.equals(updatedProperties.mIPV4))
                || (mIPV6 != null && !mIPV6.equals(updatedProperties.mIPV6));
    }

    public void setIPV4(NetworkAddressProperties ipv4) {
        mIPV4 = ipv4;
    }

    public void setIPV6(NetworkAddressProperties ipv6) {
        mIPV6 = ipv6;
    }

    public void setIsConnected(boolean isConnected) {
        mIsConnected = isConnected;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setNetworkDetailProperties(Object properties) {
        mProperties = properties;
    }

    public void setNetworkTypeName(String typeName) {
        mNetworkTypeName = typeName;
    }
}
