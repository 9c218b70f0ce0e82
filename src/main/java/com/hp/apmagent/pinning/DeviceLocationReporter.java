/*
 * Reports the device hierarchy location taken from managed app restrictions by pushing an
 * analytics event, both on a repeating alarm and whenever the restrictions change. Every entry
 * point first checks AlarmScheduler's feature flag and does nothing when it is off. The context
 * lives in a static field set by the first getInstance call. So getInstance must run before the
 * static startAlarm and stopAlarm, which read that field.
 */
package com.hp.apmagent.pinning;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.os.Build;
import android.os.Bundle;

import com.hp.apmagent.analytics.scheduler.AlarmScheduler;
import com.hp.apmagent.model.Event;
import com.hp.apmagent.receiver.NewLighthouseReceiver;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.util.Logger;
import com.hp.lhagent.data.security.SecurePreferences;

public class DeviceLocationReporter {

    private static final String logTag = DeviceLocationReporter.class.getSimpleName();
    /**
     * Registered only by registerRestrictionsReceiver; each restrictions change re-evaluates the
     * location and may send the event.
     */
    BroadcastReceiver restrictionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.log(logTag, "@restrictionsReceiver::onReceive");

            sendLocationEvent();
        }
    };
    private static Context appContext;
    private static DeviceLocationReporter instance = null;

    private DeviceLocationReporter(Context context) {
        appContext = context;
    }

    /**
     * The first caller's context wins; later calls return the same instance whatever context they
     * pass.
     */
    public static DeviceLocationReporter getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceLocationReporter(context);
        }
        return instance;
    }

    public static void startAlarm(Context prefContext) {

        final boolean DEVICE_HIERARCHY_LOCATION = AlarmScheduler
                .isDeviceHierarchyLocationEnabled(appContext);
        Logger.log(logTag,
                "Into startAlarm() method. DEVICE_HIERARCHY_LOCATION="
                        + DEVICE_HIERARCHY_LOCATION);
        if (!DEVICE_HIERARCHY_LOCATION) {
            return;
        }

        // Cancels any earlier alarm before scheduling, so repeated calls leave one alarm with the
        // latest interval.
        stopAlarm(prefContext);
        int mInterval = AlarmScheduler.getDeviceHierarchyLocationTimeout(appContext);
        Logger.log(logTag,
                "Into startAlarm() heartbeat set for : " + mInterval + " minutes.");
        Intent intent = new Intent(prefContext.getApplicationContext(), NewLighthouseReceiver.class);
        intent.setAction("action_device_hierarchy_location");
        // The same request code goes into the PendingIntent and into the cancel call in
        // stopAlarm; they must stay equal for cancellation to find this alarm.
        intent.putExtra("req_code", 39393939);
        // ALARM_TYPE: 0: Heartbeat
        intent.putExtra("alarm_type", 0);
        intent.putExtra("interval_time", mInterval);
        PendingIntent alarmIntent = PendingIntent
                .getBroadcast(prefContext, 39393939, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        LighthouseUtils.setRepeatingAlarm(prefContext, mInterval, 0, alarmIntent);
    }

    public static void stopAlarm(Context prefContext) {
        Logger.log(logTag, "Into stopAlarm() method");
        final boolean DEVICE_HIERARCHY_LOCATION = AlarmScheduler
                .isDeviceHierarchyLocationEnabled(appContext);
        // Returns without cancelling anything while the feature flag is off.
        if (!DEVICE_HIERARCHY_LOCATION) {
            return;
        }
        LighthouseUtils.cancelAlarm(prefContext.getApplicationContext(),
                "action_device_hierarchy_location",
                39393939);
    }

    /* Registers the application restrictions receiver */
    public void registerRestrictionsReceiver() {
        final boolean DEVICE_HIERARCHY_LOCATION = AlarmScheduler.isDeviceHierarchyLocationEnabled(appContext);
        if (!DEVICE_HIERARCHY_LOCATION) {
            return;
        }
        IntentFilter restrictionsFilter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
        appContext.registerReceiver(restrictionsReceiver, restrictionsFilter);
    }

    // Sends the device hierarchy location event.
    public void sendLocationEvent() {
        final boolean DEVICE_HIERARCHY_LOCATION = AlarmScheduler.isDeviceHierarchyLocationEnabled(appContext);
        if (!DEVICE_HIERARCHY_LOCATION) {
            return;
        }
        // Reads the previously cached value; this method compares against it but never writes it.
        String lastDeviceLocation = SecurePreferences.getInstance(appContext).getString("device_hierarchy_location_cached", null);
        String deviceLocation = getDeviceLocation();

        Logger.log(logTag, "sendDeviceHierarchyLocationEvent: Current deviceLocation=" + deviceLocation);
        Logger.log(logTag, "sendDeviceHierarchyLocationEvent: Previous deviceLocation=" + lastDeviceLocation);

        // Skip when the location is unchanged and no interval is configured.
        if (deviceLocation != null && lastDeviceLocation != null && deviceLocation.equals(lastDeviceLocation)
                && AlarmScheduler.getDeviceHierarchyLocationTimeout(appContext) < 1) {
            // For example, cached "X", current "X" and a timeout of 0 return here. With a timeout
            // of 30 the same values still send the event, as does any change or a null on either
            // side.
            return;
        }

        // Push the event
        if (deviceLocation != null && !deviceLocation.trim().isEmpty()) {
            Event.pushEvent(appContext.getApplicationContext(), "send_device_hierarchy_location_event", "DeviceHierarchyLocationUpdated");
            Logger.log(logTag, "sendDeviceHierarchyLocationEvent: Event Sent");
        }
    }

    // Get DeviceHierarchyLocation from Managed Config. On debug-signed builds without a config, fall back to the locally configured value.
    public String getDeviceLocation() {
        String deviceLocation = null;
        // RestrictionsManager exists from API 21, so older devices go straight to the fallback. An
        // empty or null restrictions bundle also leaves the location null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Get DeviceHierarchyLocation from Managed Config
            RestrictionsManager restrictionsManager = (RestrictionsManager) appContext.getSystemService(Context.RESTRICTIONS_SERVICE);
            Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();
            if (appRestrictions != null && !appRestrictions.isEmpty()) {
                deviceLocation = appRestrictions.getString("DeviceHierarchyLocation");
            }
        }

        if (deviceLocation == null) {
            // Release-signed builds return null here when no managed value exists.
            if (LighthouseUtils.isAndroidDebugSigned(appContext)) {
                deviceLocation = AlarmScheduler.getDeviceHierarchyLocation(appContext);
            }
        }

        return deviceLocation;
    }
}
