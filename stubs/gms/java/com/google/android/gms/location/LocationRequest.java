/*
 * Stand-in for the Play-services LocationRequest (no device here has Play services): the
 * parameters LocationServices.FusedLocationApi hands on to the platform's LocationManager. The
 * priority picks the providers, the interval is the providers' update time, the fastest interval
 * throttles what reaches the listener, and the request ends after numUpdates fixes. Fixes are
 * delivered as they come, which keeps within any maximum wait.
 */
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    int priority = 102; // balanced power, as a new request has
    long interval = 3600000L;
    long fastestInterval = 600000L;
    long maxWaitTime;
    int numUpdates = Integer.MAX_VALUE;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    public LocationRequest setMaxWaitTime(long millis) {
        this.maxWaitTime = millis;
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        this.numUpdates = numUpdates;
        return this;
    }
}
