/*
 * Holds per-feature sync switches as booleans in SecurePreferences, each read with a default of
 * true, so a feature syncs until it is explicitly turned off. AlarmScheduler reads the memory,
 * storage, battery and network-util switches before arming alarms. handleDeviceHealthConfigChange
 * also uses them to choose between start and stop, so changing a switch has no scheduling effect
 * until one of those runs.
 */
package com.hp.apmagent.analytics.scheduler;

import android.content.Context;

import com.hp.util.Logger;
import com.hp.lhagent.data.security.SecurePreferences;

public class SyncSettings {
    private static final String TAG = SyncSettings.class.getSimpleName();
    
    public static void setNetworkChoice(Context context, String networkChoiceKey,
            boolean networkChoiceValue) {
        Logger.e(TAG,
                "storeNetworkChoiceValueFromKey() Key " + networkChoiceKey + " -> "
                        + networkChoiceValue);
        // Stores under whatever key the caller passes; getNetworkChoice reads the same key, so
        // both sides must use identical key strings.
        SecurePreferences.getInstance(context)
                .openEditor()
                .putBoolean(networkChoiceKey, networkChoiceValue)
                .apply();
    }
    
    public static void setMemorySyncEnabled(Context context, boolean sync) {
        SecurePreferences.getInstance(context).openEditor()
                .putBoolean("cmd-config_sync_memory", sync).apply();
    }
    
    public static boolean isMemorySyncEnabled(Context context) {
        // A missing key reads as true; startMemoryEventAlarm and handleDeviceHealthConfigChange
        // both rely on this value.
        return SecurePreferences.getInstance(context).getBoolean("cmd-config_sync_memory",
                true);
    }
    
    public static boolean getNetworkChoice(Context context, String networkChoiceKey) {
        // Any unset key, including a misspelled one, returns true.
        final boolean networkChoiceValue = SecurePreferences.getInstance(context).getBoolean(
                networkChoiceKey, true);
        Logger.e(TAG, "getNetworkChoice() Key " + networkChoiceKey + ", Value -> "
                + networkChoiceValue);
        return networkChoiceValue;
    }

    /**
     * For Storage Info Feature
     */
    public static void setStorageSyncEnabled(Context context, boolean sync) {
        SecurePreferences.getInstance(context).openEditor()
                .putBoolean("cmd-config_sync_storage", sync).apply();
    }

    public static boolean isStorageSyncEnabled(Context context) {
        // A missing key reads as true, so storage sync is on by default.
        return SecurePreferences.getInstance(context).getBoolean("cmd-config_sync_storage",
                true);
    }

    /**
     * For Battery Feature
     */
    
    public static void setBatterySyncEnabled(Context context, boolean sync) {
        SecurePreferences.getInstance(context).openEditor()
                .putBoolean("cmd-config_sync_battery", sync).apply();
    }
    
    public static boolean isBatterySyncEnabled(Context context) {
        // A missing key reads as true, so battery sync is on by default.
        return SecurePreferences.getInstance(context).getBoolean("cmd-config_sync_battery",
                true);
    }
    
    public static void setNetworkUtilSyncEnabled(Context context, boolean sync) {
        SecurePreferences.getInstance(context).openEditor()
                .putBoolean("cmd-config_sync_network_util", sync).apply();
    }
    
    public static boolean isNetworkUtilSyncEnabled(Context context) {
        // A missing key reads as true; this gates startNetworkStatsAlarm.
        return SecurePreferences.getInstance(context).getBoolean("cmd-config_sync_network_util",
                true);
    }
    
    public static void setMobileAppSyncEnabled (Context context, boolean sync) {
        Logger.i(TAG, "setMobileAppSyncEnabled " + sync);
        SecurePreferences.getInstance(context).openEditor()
                .putBoolean("cmd-config_sync_mobileapp", sync).apply();
    }
    
    public static boolean isMobileAppSyncEnabled(Context context) {
        // Defaults to true, and every read is logged at info level.
        boolean enabled = SecurePreferences.getInstance(context).getBoolean("cmd-config_sync_mobileapp",
                true);
        Logger.i(TAG, "getMobileAppSyncEnabled " + enabled);
        return enabled;
    }
    
    public static void setMobileAppUtilSyncEnabled(Context context, boolean sync) {
        SecurePreferences.getInstance(context).openEditor()
                .putBoolean("cmd-config_sync_mobileapp_util", sync).apply();
    }
    
    public static boolean isMobileAppUtilSyncEnabled(Context context) {
        // Defaults to true when never set.
        return SecurePreferences.getInstance(context).getBoolean(
                "cmd-config_sync_mobileapp_util", true);
    }
}
