/*
 * Stand-in for the Play-services ConnectionResult (no device here has Play services). It carries
 * the status a GoogleApiClient stand-in reports to its OnConnectionFailedListener, with the
 * resolution the failure has, if any; the stand-in has none to offer for a missing service.
 */
package com.google.android.gms.common;

import android.app.PendingIntent;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int statusCode;
    private final PendingIntent resolution;

    public ConnectionResult(int statusCode, PendingIntent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    /** Whether the failure comes with an intent the app may start to resolve it. */
    public boolean hasResolution() {
        return statusCode != SUCCESS && resolution != null;
    }
}
