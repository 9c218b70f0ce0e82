/*
 * Gson model for one peripheral of the device: a class string, an id and a map of named
 * parameters. equals decides whether two entries describe the same peripheral, while isChanged
 * looks only at the "enabled" parameter to detect a change in that peripheral's state.
 */
package com.hp.apmagent.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Objects;

/**
 * Represents a Peripheral of the Device, serialized with Gson.
 */
public class PeripheralProperties {
    @Expose
    @SerializedName("class")
    private String mClass;

    @Expose
    @SerializedName("id")
    private String mUid;

    /**
     * Values are untyped; the code reads the "location" entry and the "enabled" entry, casting the
     * latter to Boolean.
     */
    @Expose
    @SerializedName("parameters")
    private HashMap<String, Object> mParameters;

    /**
     * Compares this object with the argument. The class, the id and the "location" parameter are compared.
     *
     * @param peripheralObj
     *            - object to compare with this instance.
     * @return true if the two PeripheralProperties objects have same field values, false otherwise.
     */
    @Override
    public boolean equals(Object peripheralObj) {
        if (!(peripheralObj instanceof PeripheralProperties)) {
            return false;
        }

        PeripheralProperties peripheral = (PeripheralProperties) peripheralObj;

        // Class and id each match when both are empty or equal ignoring case. Parameters match
        // when both maps are null or when their "location" entries are equal, so other parameters
        // such as "enabled" do not affect identity.
        return ((TextUtils.isEmpty(mClass) && TextUtils.isEmpty(peripheral.mClass)) || mClass != null && mClass.equalsIgnoreCase(peripheral.mClass))
                && ((TextUtils.isEmpty(mUid) && TextUtils.isEmpty(peripheral.mUid)) || mUid != null && mUid.equalsIgnoreCase(peripheral.mUid))
				&& ((mParameters == null && peripheral.mParameters == null) || mParameters != null && peripheral.mParameters != null
						&& Objects.equals(mParameters.get("location"), peripheral.mParameters.get("location")));
    }

    public String getId() {
        return mUid;
    }

    public HashMap<String, Object> getParameters() {
        return mParameters;
    }

    public String getPeripheralClass() {
        return mClass;
    }

    /**
     * Checks if the passed argument properties has changes compared to the current instance. The return value conveys
     * the info regarding if there are changes to the enabled parameter value.
     *
     * @param updatedProperties
     *            - Properties object with which the properties of this object is to be verified for change.
     * @return true if properties have changed, false otherwise.
     */
    public boolean isChanged(PeripheralProperties updatedProperties) {
        // Only the "enabled" entries of the two parameter maps are compared, so a difference in
        // any other parameter is not reported as a change.
        return (Boolean) mParameters.get("enabled") != (Boolean) updatedProperties.mParameters
                .get("enabled");
    }

    public void setId(String id) {
        mUid = id;
    }

    public void setParameters(HashMap<String, Object> parameters) {
        mParameters = parameters;
    }

    public void setPeripheralClass(String peripheralClass) {
        mClass = peripheralClass;
    }
}
