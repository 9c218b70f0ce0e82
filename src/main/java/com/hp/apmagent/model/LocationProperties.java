/*
 * Holds one device location fix as Gson-serialized fields and decides whether a new fix differs
 * enough from an old one to matter. Equality depends on distance alone: equals builds two Android
 * Location objects from latitude and longitude and compares the distance between them with the 500
 * meter threshold. Altitude, precision and timestamp play no part in it.
 */
package com.hp.apmagent.model;

import android.location.Location;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.util.Logger;

/**
 * Represents the location properties of the device.
 */
public class LocationProperties {
    // Thresholds for recording location updates.
    public static final int LOCATION_UPDATES_DISTANCE_THRESHOLD = 500; // 500 meters
    /**
     * 5 * 60 * 1000 gives 300000, so the time threshold is expressed in milliseconds.
     */
    public static final int LOCATION_UPDATES_TIME_THRESHOLD = 5 * 60 * 1000; // 5 minutes

    @Expose
    @SerializedName("altitude")
    private double mAltitude;

    @Expose
    @SerializedName("latitude")
    private double mLatitude;

    @Expose
    @SerializedName("longitude")
    private double mLongitude;

    @Expose
    @SerializedName("precision")
    private float mPrecision;

    @Expose
    @SerializedName("timestamp")
    private String mTimeStamp;

    public double getAltitude() {
        return mAltitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public float getPrecision() {
        return mPrecision;
    }

    public String getTimeStamp() {
        return mTimeStamp;
    }

    public void setAltitude(double altitude) {
        mAltitude = altitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public void setPrecision(float precision) {
        mPrecision = precision;
    }

    public void setTimeStamp(String timeStamp) {
        mTimeStamp = timeStamp;
    }

    /**
     * Two locations are treated as equal when they lie less than
     * LOCATION_UPDATES_DISTANCE_THRESHOLD meters apart.
     */
    @Override
    public boolean equals(Object locationProperty) {
        boolean isEqual = false;
        // Any object of another type, including null, is unequal.
        if (!(locationProperty instanceof LocationProperties)) {
            return false;
        }
        LocationProperties oldLocationProperty = (LocationProperties) locationProperty;
        // The provider strings "A" and "B" are only labels, and only latitude and longitude are
        // set, so altitude never affects the distance.
        Location locationA = new Location("A");
        locationA.setLatitude(mLatitude);
        locationA.setLongitude(mLongitude);
        Location locationB = new Location("B");
        locationB.setLatitude(oldLocationProperty.mLatitude);
        locationB.setLongitude(oldLocationProperty.mLongitude);
        // distanceTo returns the distance between the two coordinate pairs in meters, as a float.
        float distance = locationA.distanceTo(locationB);
        // Logs the computed distance on every comparison.
        Logger.log("DISTANCE","distance coverred : ------------------------------------------------- "+distance);
        // The test is strictly less than, so 499.9 m counts as the same location while exactly 500
        // m counts as a new one.
        if (distance < LOCATION_UPDATES_DISTANCE_THRESHOLD) {
            isEqual = true;
        }
        return isEqual;
    }
}
