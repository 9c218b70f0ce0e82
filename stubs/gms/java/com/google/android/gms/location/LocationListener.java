/*
 * Stand-in for the Play-services LocationListener (no device here has Play services): what
 * LocationServices.FusedLocationApi delivers each location fix to.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
