/*
 * Reads the device serial from DeviceManager and sends a broadcast asking for the ID to be read.
 * The static methods forward to one shared Companion instance, which holds the actual code and
 * keeps no state.
 */
package com.hp.apmagent.utils;

import android.content.Context;
import android.content.Intent;

import com.hp.common.device.DeviceManager;

/**
 * Helpers for requesting and reading the device serial number.
 */
public final class DeviceIdHelper {

    public static final Companion companion = new Companion();

    public DeviceIdHelper(){

    }

    public static final void sendReadIdBroadcast(Context context) {
        companion.sendReadIdBroadcast(context);
    }

    public static final String getDeviceSerial(Context context) {
        return companion.getDeviceSerial(context);
    }

    public static final class Companion {

        /**
         * Sends a broadcast asking for the device ID to be read.
         */
        public final void sendReadIdBroadcast(Context context) {
            Intent broadcast = new Intent("com.hp.apmagent.READ_ID");
            // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach receivers in apps in the
            // stopped state, which broadcasts skip by default.
            broadcast.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.getApplicationContext().sendBroadcast(broadcast);
        }

        /**
         * @return device serial number
         */
        public final String getDeviceSerial(Context context) {
            // Returns whatever DeviceManager reports; DeviceUtils.getSerialNumber uses this
            // directly from API 29.
            return DeviceManager.getInstance(context).getDeviceSerialNo();
        }

        private Companion() {
        }
    }
}
