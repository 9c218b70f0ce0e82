/*
 * Stand-in for the Play-services LocationServices and its FusedLocationApi (no device here has
 * Play services). It hands on to the platform's LocationManager: the last location is the newest
 * last-known fix of the enabled providers, and an update request listens on the enabled providers
 * the priority allows (GPS only for high accuracy), relaying fixes to the Play-services listener
 * on the main looper. Robolectric's ShadowLocationManager can feed it fixes.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {

    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }

    public static final class FusedLocationProviderApi {

        private final Map<LocationListener, Relay> relays = new HashMap<LocationListener, Relay>();

        private FusedLocationProviderApi() {
        }

        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = locationManager(client);
            Location newest = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return newest;
        }

        /** A listener has one request at a time: a new one replaces its previous one. */
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                           LocationListener listener) {
            LocationManager manager = locationManager(client);
            removeLocationUpdates(client, listener);
            Relay relay = new Relay(manager, request, listener);
            relays.put(listener, relay);
            for (String provider : manager.getProviders(true)) {
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)
                        && (request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                        || !LocationManager.GPS_PROVIDER.equals(provider))) {
                    manager.requestLocationUpdates(provider, request.interval, 0f, relay, Looper.getMainLooper());
                }
            }
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            LocationManager manager = locationManager(client);
            Relay relay = relays.remove(listener);
            if (relay != null) {
                manager.removeUpdates(relay);
            }
        }

        private static LocationManager locationManager(GoogleApiClient client) {
            if (!client.hasConnectedApi(API)) {
                throw new IllegalStateException("GoogleApiClient is not connected with LocationServices.API");
            }
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        /** Relays platform fixes to one Play-services listener, as its request asks. */
        private final class Relay implements android.location.LocationListener {
            private final LocationManager manager;
            private final LocationRequest request;
            private final LocationListener listener;
            private long lastDelivered = -1L;
            private int delivered;

            Relay(LocationManager manager, LocationRequest request, LocationListener listener) {
                this.manager = manager;
                this.request = request;
                this.listener = listener;
            }

            @Override
            public void onLocationChanged(Location location) {
                long now = SystemClock.elapsedRealtime();
                if (relays.get(listener) != this
                        || (lastDelivered >= 0 && now - lastDelivered < request.fastestInterval)) {
                    return;
                }
                lastDelivered = now;
                if (++delivered >= request.numUpdates) {
                    relays.remove(listener);
                    manager.removeUpdates(this);
                }
                listener.onLocationChanged(location);
            }

            // Abstract before API 30, so they are written out for older devices.
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        }
    }
}
