/*
 * Schedules and cancels four repeating collection alarms (network statistics, battery, storage,
 * memory) and keeps their settings in SecurePreferences. It also has formatting and device-query
 * helpers. Each start method runs only when both the SyncSettings sync flag and this class's
 * feature flag are true. It reads a period in minutes and arms an inexact wall-clock alarm that
 * broadcasts to the matching receiver. Start, stop and the active checks find an alarm by
 * rebuilding its PendingIntent with request code 0 and FLAG_NO_CREATE, so all three must build the
 * same intent; stop cancels the PendingIntent too, so the next start arms the alarm again.
 * handleDeviceHealthConfigChange starts or stops every feature from the current sync flags.
 */
package com.hp.apmagent.analytics.scheduler;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.storage.StorageManager;

import com.hp.util.DateUtils;
import com.hp.util.Logger;
import com.hp.apmagent.analytics.model.MemoryItem;
import com.hp.apmagent.analytics.receiver.BatteryInfoReceiver;
import com.hp.apmagent.analytics.receiver.BatteryStatusChangedReceiver;
import com.hp.apmagent.analytics.receiver.MemoryEventReceiver;
import com.hp.apmagent.analytics.receiver.NetworkStatisticsReceiver;
import com.hp.apmagent.analytics.receiver.StorageInfoReceiver;
import com.hp.apmagent.utils.AppConfig;
import com.hp.lhagent.data.security.SecurePreferences;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class AlarmScheduler {
    private static final String TAG = AlarmScheduler.class.getSimpleName();
    /**
     * The battery status receiver that startBatteryInfoAlarm registered, which
     * stopBatteryInfoAlarm unregisters; null while none is registered.
     */
    private static BatteryStatusChangedReceiver batteryStatusReceiver;

    /**
     * Get Device Battery Health in Human Readable Format
     */
    public static String batteryHealthName(int code) {
        // Any code outside the seven BatteryManager health constants falls to the default and is
        // returned as its decimal text, e.g. 99 gives "99".
        switch (code) {
            case BatteryManager.BATTERY_HEALTH_COLD:
                return "Cold";
            case BatteryManager.BATTERY_HEALTH_DEAD:
                return "Dead";
            case BatteryManager.BATTERY_HEALTH_GOOD:
                return "Good";
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                return "Overheat";
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                return "OverVoltage";
            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                return "unknown";
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                return "Unspecified Failure";
            default:
                return "" + code;
        }
    }
    
    /**
     * Format Bytes in Decimal Format using Storage Units
     */
    public static String formatBytes(long bytes) {
        // Each step divides by 1024, and the largest unit whose value is strictly greater than 1
        // is chosen. For example, 1536 bytes gives kb 1.5 and "1.50 KB". Exactly 1024 bytes gives
        // kb 1.0, which is not greater than 1, so the result is "1024.00 B". Zero and negative
        // counts always end in the byte branch.
        double temp = bytes;
        double kb = temp / 1024;
        double mb = kb / 1024;
        double gb = mb / 1024;
        double tb = gb / 1024;

        String result;
        // The "0.00" pattern always prints two decimals and uses DecimalFormat's default half-even
        // rounding.
        DecimalFormat df = new DecimalFormat("0.00");
        if (tb > 1) {
            result = df.format(tb) + " TB";
        } else if (gb > 1) {
            result = df.format(gb) + " GB";
        } else if (mb > 1) {
            result = df.format(mb) + " MB";
        } else if (kb > 1) {
            result = df.format(kb) + " KB";
        } else {
            // e.g. 512 bytes gives "512.00 B".
            result = df.format(temp) + " B";
        }
        return result;
    }
    
    /**
     * Return Application Name from Context
     */
    public static String getAppLabel(Context context) {
        // Stays null when the package lookup or the label load throws, because the catch below
        // swallows every exception; callers must handle a null label.
        String appName = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            appName = packageInfo.applicationInfo.loadLabel(
                    context.getPackageManager()).toString();
        } catch (Exception e) {
        }
        return appName;
    }

    /**
     * Return Application Version for a Particular Package Name
     */
    public static String getAppVersion(Context context, String pckgName) {
        // "0" is what callers get whenever the lookup of pckgName throws, for example for a
        // package that is not installed.
        String version = "0";
        try {
            PackageManager pkgManager = context.getPackageManager();
            PackageInfo pkgInfo = pkgManager.getPackageInfo(pckgName, 0);
            version = pkgInfo.versionName;
        } catch (Exception e) {
        }
        return version;
    }
    
    /**
     * Sets user choice for Network Statistics Collection Time Period
     */
    public static void setNetworkStatsPeriod(final Context context,
            final int timePeriod) {
        // The value is in minutes: getNetworkStatsPeriod reads this key back and
        // startNetworkStatsAlarm converts it with TimeUnit.MINUTES.
        SecurePreferences.getInstance(context).openEditor()
                .putInt("network_stats_collection_time_period", timePeriod)
                .apply();
    }
    
    /**
     * Record current available memory status
     */
    public static void recordMemoryTrim(Context context, int level, String levelType) {
        // Takes a MemoryInfo snapshot from ActivityManager and keeps only availMem. It stores that
        // with the caller's trim level, the level type and a capture time from
        // DateUtils.formatCompactUtc, then persists the row through MemoryItem.insert.
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        final ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);
        
        MemoryItem memoryItem = new MemoryItem();
        memoryItem.capturedTime = DateUtils.formatCompactUtc(new Date().getTime());
        memoryItem.memoryLevelType = levelType;
        memoryItem.memoryLevel = level;
        memoryItem.availMemory = memoryInfo.availMem;
        memoryItem.insert(context);
        Logger.d(TAG, "onTrimMemory insert data into memory Table:" + memoryItem.toString());
    }
    
    /**
     * Start the Network Statistics repeating alarm to begin collecting
     * Network Statistics, unless the alarm is already active.
     */
    public static void startNetworkStatsAlarm(final Context context,
            final long firstTriggerTime) {
        Logger.d(TAG, "***@ In startNetworkStatsAlarm() method:" + getNetworkStatsPeriod(context));

        // Nothing is scheduled unless all three hold: the network-util sync flag, the
        // network-stats feature flag (both default to true) and API 23 or higher.
        if (SyncSettings.isNetworkUtilSyncEnabled(context)
                && AlarmScheduler.isNetworkStatsEnabled(context)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent alarmIntent = new Intent(context, NetworkStatisticsReceiver.class);

            // The stored period is in minutes, e.g. a period of 60 gives 3,600,000 ms.
            long timeInMs = TimeUnit.MINUTES.toMillis(getNetworkStatsPeriod(context));
            Logger.d(TAG, "***@ In startNetworkStatsAlarm timeInMs:" + timeInMs);
            // An alarm already detected as active is left untouched, so calling this again does
            // not apply a changed period or first trigger time.
            if (!isNetworkStatsAlarmActive(context)) {
                // The receiver component plus request code 0 is the identity that
                // isNetworkStatsAlarmActive and stopNetworkStatsAlarm look up; changing either
                // here breaks those checks.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                        alarmIntent, 0);
                AlarmManager alarmMgr = (AlarmManager) context
                        .getSystemService(context.ALARM_SERVICE);
                // RTC_WAKEUP takes firstTriggerTime as wall-clock epoch milliseconds and wakes the
                // device. setInexactRepeating lets the system shift and batch deliveries, so
                // intervals are approximate.
                alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstTriggerTime, timeInMs,
                        pendingIntent);
                Logger.d(TAG, "***@ In startNetworkStatsAlarm service started:");
            }
        }
        Logger.d(TAG, "***@ End of startNetworkStatsAlarm() method");
    }
    
    /**
     * User choice for Network Statistics Feature Enable/Disable Settings
     */
    public static void setNetworkStatsEnabled(final Context context, final boolean choice) {
        // isNetworkStatsEnabled reads this key with a default of true, so the feature stays on
        // until this stores false.
        SecurePreferences.getInstance(context).openEditor()
                .putBoolean("is_network_stats_feature_enabled", choice).apply();
    }
    
    /**
     * Return the start time and the next time of the collection for any feature
     * 
     * @return Long Array
     */
    public static Long[] getCollectionTiming(final Context context,
            final String nextTimingKey, final String lastTimingKey, final int timePeriod,
            final int collectionUnit) {
        
        // Returns {start, next} in epoch milliseconds for one collection window of timePeriod
        // units. collectionUnit is a Calendar field: only Calendar.DAY_OF_MONTH is measured in
        // days, and every other value is treated as minutes in the elapsed-time test and in the
        // next-time offset.
        Logger.d(TAG, "Into getCollectionTiming()");
        SecurePreferences securePrefs = SecurePreferences.getInstance(context);

        long nextTime = 0;
        int timeDiff = -1;
        long diff;
        long timeInMillis;

        if (securePrefs.getString(nextTimingKey, null) == null
                && securePrefs.getString(lastTimingKey, null) == null) { // first time
                                                                         // Collector run,
                                                                         // set next
                                                                         // Collector run
                                                                         // time to
                                                                         // current time
            timeDiff = -1 * timePeriod;
            // On a first run the window ends now and starts one period back. For example,
            // timePeriod 60 with Calendar.MINUTE gives start = now minus 60 minutes and next =
            // now. Because nextTime is then non-zero, the offset step further down leaves it
            // alone.
            Calendar cal = Calendar.getInstance();
            cal.add(collectionUnit, timeDiff);
            timeInMillis = cal.getTimeInMillis();
            nextTime = new Date().getTime();
        } else { // subsequent runs

            String defaultCollectorTimings = null;
            // This branch is reached only when at least one key is set, so this test is true
            // exactly when the last-run key is present. The inner else covers only a stored next
            // time with no last time.
            if (securePrefs.getString(nextTimingKey, null) == null
                    || securePrefs.getString(lastTimingKey, null) != null) {
                // Compute diff between current time and last Collector run.
                // If last run is at least timePeriod ago, start from the last run,
                // else start from the stored next run

                long lastMilliSeconds = DateUtils.parseCompactUtc(
                        securePrefs.getString(lastTimingKey, null)).getTime();
                long currentTime = Calendar.getInstance().getTimeInMillis();
                diff = currentTime - lastMilliSeconds;

                // Only whole units count, because toDays and toMinutes truncate. A last run 90
                // minutes ago with timePeriod 60 gives 90 >= 60, so the window starts at the last
                // run. At 59.9 minutes the value is 59 and the stored next time is used instead.
                if (((collectionUnit == Calendar.DAY_OF_MONTH) ? TimeUnit.MILLISECONDS
                        .toDays(diff) : TimeUnit.MILLISECONDS.toMinutes(diff)) >= timePeriod) {
                    defaultCollectorTimings = securePrefs.getString(lastTimingKey, null);
                } else {
                    defaultCollectorTimings = securePrefs.getString(nextTimingKey, null);
                }
            } else {
                defaultCollectorTimings = securePrefs.getString(nextTimingKey, null);

            }
            // Whichever timestamp was chosen is parsed with DateUtils.parseCompactUtc and becomes
            // the window start.
            timeInMillis = DateUtils.parseCompactUtc(defaultCollectorTimings).getTime();
        }

        // Later runs arrive here with nextTime still 0, so the window end is the start plus one
        // period. For example, a start of 10:00 with a 60-minute period gives 11:00, and a
        // DAY_OF_MONTH period of 1 adds 86,400,000 ms.
        if (nextTime == 0) {
            nextTime = timeInMillis
                    + ((collectionUnit == Calendar.DAY_OF_MONTH) ? TimeUnit.DAYS
                            .toMillis(timePeriod) : TimeUnit.MINUTES
                            .toMillis(timePeriod));
        }
        return new Long[] { timeInMillis, nextTime };
    }
    
    public static int toMegabytes(long bytes) {
        // Divides by 1,048,576, and the int cast truncates toward zero. For example, 1,572,864
        // bytes (1.5 MB) gives 1, and anything under 1 MB gives 0.
        return ((int) (bytes / (double) (1024 * 1024)));
    }
    
    /**
     * Return the Storage Space Used by an app
     * 
     * @return HashMap
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static HashMap<String, Long> getPackageStorageBytes(Context context,
            String packageName) {
        // The values put in this map are whole megabytes from toMegabytes, even though the keys
        // end in "Bytes".
        HashMap<String, Long> storageStatsMap = new HashMap<String, Long>();
        StorageStatsManager storageStatsManager = (StorageStatsManager) context
                .getSystemService(Context.STORAGE_STATS_SERVICE);
        StorageManager storageManager = (StorageManager) context
                .getSystemService(Context.STORAGE_SERVICE);
        
        try {
            // Queries the default storage volume for the calling user. StorageStatsManager exists
            // only from API 26, and @TargetApi adds no runtime check, so callers must check
            // Build.VERSION themselves.
            StorageStats storageStats = storageStatsManager.queryStatsForPackage(
                    StorageManager.UUID_DEFAULT, packageName, android.os.Process.myUserHandle());
            storageStatsMap.put("appBytes", (long) toMegabytes(storageStats.getAppBytes()));
            storageStatsMap.put("cacheBytes", (long) toMegabytes(storageStats.getCacheBytes()));
            storageStatsMap.put("dataBytes", (long) toMegabytes(storageStats.getDataBytes()));
            Logger.d(TAG, "Into getPackageBytesInfo() for "+packageName+": " + storageStatsMap.toString());
            return storageStatsMap;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached only after an IOException or NameNotFoundException, so a null return means the
        // stats could not be read.
        return null;
    }
    
    
    /**
     * The period is in minutes; getBatteryInfoPeriod reads it back and falls back to one week when
     * unset.
     */
    public static void setBatteryInfoPeriod(Context context, int period) {
        SecurePreferences.getInstance(context)
                .openEditor()
                .putInt("battery_info_collection_time_period", period)
                .apply();
    }

    
    public static void startBatteryInfoAlarm(final Context context, final long firstTriggerTime) {
        Logger.d(TAG, "***@ In startBatteryInfosAlarm() method:" + getBatteryInfoPeriod(context));

        // Requires the battery sync flag, the battery feature flag and API 21 or higher.
        if (SyncSettings.isBatterySyncEnabled(context)
                && AlarmScheduler.isBatteryInfoEnabled(context)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent alarmIntent = new Intent(context, BatteryInfoReceiver.class);

            // The default of 7 * 24 * 60 = 10,080 minutes becomes 604,800,000 ms, one week.
            long timeInMs = TimeUnit.MINUTES.toMillis(getBatteryInfoPeriod(context));

            Logger.d(TAG, "***@ In startBatteryInfosAlarm timeInMs:" + timeInMs);
            // Uses the same identity (BatteryInfoReceiver, request code 0) as
            // isBatteryInfoAlarmActive and stopBatteryInfoAlarm.
            if (!isBatteryInfoAlarmActive(context)) {
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                        alarmIntent, 0);
                AlarmManager alarmMgr = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstTriggerTime, timeInMs,
                        pendingIntent);
                Logger.d(TAG, "***@ In startBatteryInfosAlarm service started:");
                /* Register receiver for battery status changes */
                Logger.d(TAG, "Register receiver for BatteryStatusChangedReceiver");
                // The status receiver is registered only when the alarm is newly armed. It listens
                // for power connected, power disconnected, battery low and battery okay
                // broadcasts.
                batteryStatusReceiver = new BatteryStatusChangedReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
                intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
                intentFilter.addAction(Intent.ACTION_BATTERY_LOW);
                intentFilter.addAction(Intent.ACTION_BATTERY_OKAY);
                // Registering on the application context ties the receiver to the application's
                // lifetime rather than to the caller's context.
                context.getApplicationContext().registerReceiver(batteryStatusReceiver, intentFilter);
            }
        }
        Logger.d(TAG, "***@ End of startBatteryInfosAlarm() method");

    }

    /**
     * isBatteryInfoEnabled reads this key with a default of true.
     */
    public static void setBatteryInfoEnabled(final Context context, final boolean batteryStatsValue) {
        SecurePreferences.getInstance(context).openEditor()
                .putBoolean("is_battery_info_feature_enabled", batteryStatsValue).apply();
    }
    
    public static boolean isNetworkStatsEnabled(final Context context) {
        final SecurePreferences securePrefs = SecurePreferences.getInstance(context);
        // A missing key reads as true, so network statistics are enabled by default.
        return securePrefs.getBoolean("is_network_stats_feature_enabled", true);
    }
    
    public static int getNetworkStatsPeriod(final Context context) {
        // The value is in minutes and falls back to AppConfig.DEFAULT_NETWORK_STATS_PERIOD when
        // never set.
        return SecurePreferences.getInstance(context).getInt(
                "network_stats_collection_time_period",
                AppConfig.DEFAULT_NETWORK_STATS_PERIOD);
    }
    
    public static void setStorageInfoPeriod(Context context, int storagePeriod) {
        // The value is in minutes; getStorageInfoPeriod reads it back with a default of 1,440, one
        // day.
        SecurePreferences.getInstance(context)
                .openEditor()
                .putInt("storage_info_collection_time_period", storagePeriod).apply();
    }

    public static void startStorageInfoAlarm(final Context context, final long firstTriggerTime) {
        Logger.d(TAG, "***@ In startStorageInfosAlarm() method:" + getStorageInfoPeriod(context));

        // Unlike the other features, there is no API-level check here; only the storage sync flag
        // and the storage feature flag gate scheduling.
        if (SyncSettings.isStorageSyncEnabled(context) && AlarmScheduler.isStorageInfoEnabled(context)) {
            Intent alarmIntent = new Intent(context, StorageInfoReceiver.class);

            // The default of 24 * 60 = 1,440 minutes gives 86,400,000 ms.
            long timeInMs = TimeUnit.MINUTES.toMillis(getStorageInfoPeriod(context));
            Logger.d(TAG, "***@ In startStorageInfosAlarm timeInMs:" + timeInMs);
            // Uses the same identity (StorageInfoReceiver, request code 0) as
            // isStorageInfoAlarmActive and stopStorageInfoAlarm.
            if (!isStorageInfoAlarmActive(context)) {
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                        alarmIntent, 0);
                AlarmManager alarmMgr = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstTriggerTime, timeInMs,
                        pendingIntent);
                Logger.d(TAG, "***@ In startStorageInfosAlarm service started:");
            }
        }
        Logger.d(TAG, "***@ End of startBatteryInfosAlarm() method");

    }
    
    
    public static void setDeviceHierarchyLocation(final Context context,
            final String deviceHierarchValue) {
        // getDeviceHierarchyLocation reads this key back and returns null when it was never set.
        SecurePreferences.getInstance(context).openEditor()
                .putString("DEVICE_HIERARCHY_LOCATION", deviceHierarchValue).apply();
    }
    
    public static void setStorageInfoEnabled(final Context context,
            final boolean storageInfoValue) {
        SecurePreferences.getInstance(context).openEditor()
                .putBoolean("is_storage_info_feature_enabled", storageInfoValue).apply();
    }
    
    public static void setMemoryInfoPeriod(Context context, int memoryPeriod) {
        // The value is in minutes; getMemoryInfoPeriod reads it back with a default of 1,440.
        SecurePreferences.getInstance(context)
                .openEditor()
                .putInt("memory_info_collection_time_period", memoryPeriod).apply();
    }
    
    public static void startMemoryEventAlarm(final Context context, final long firstTriggerTime) {
        Logger.d(TAG, "***@ In startMemoryEventsAlarm() method:" + getMemoryInfoPeriod(context));

        // Requires the memory sync flag, the memory feature flag and API 16 or higher.
        if (SyncSettings.isMemorySyncEnabled(context) && AlarmScheduler.isMemoryEventEnabled(context)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Intent alarmIntent = new Intent(context, MemoryEventReceiver.class);

            long timeInMs = TimeUnit.MINUTES.toMillis(getMemoryInfoPeriod(context));
            Logger.d(TAG, "***@ In startMemoryEventsAlarm timeInMs:" + timeInMs);
            // Uses the same identity (MemoryEventReceiver, request code 0) as
            // isMemoryEventAlarmActive and stopMemoryEventAlarm.
            if (!isMemoryEventAlarmActive(context)) {
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                        alarmIntent, 0);
                AlarmManager alarmMgr = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstTriggerTime, timeInMs,
                        pendingIntent);
                Logger.d(TAG, "***@ In startMemoryEventsAlarm service started:");
            }
        }
        Logger.d(TAG, "***@ End of startMemoryEventsAlarm() method");

    }

    public static void setMemoryEventEnabled(final Context context, final boolean memoryEventValue) {
        // isMemoryEventEnabled reads this key with a default of true.
        SecurePreferences.getInstance(context).openEditor()
                .putBoolean("is_memory_event_feature_enabled", memoryEventValue).apply();
    }
    

    public static boolean isNetworkStatsAlarmActive(final Context context) {
        Intent alarmIntent = new Intent(context, NetworkStatisticsReceiver.class);
        // With FLAG_NO_CREATE, getBroadcast returns null instead of creating a PendingIntent. The
        // result is therefore true only if a broadcast PendingIntent for this receiver with
        // request code 0 already exists. Intent extras play no part in the match.
        boolean alarmUp = (PendingIntent.getBroadcast(context, 0, alarmIntent,
                PendingIntent.FLAG_NO_CREATE) != null);
        Logger.d(TAG, "In isNetworkStatsAlarmActive :" + alarmUp);
        return alarmUp;
    }


    public static void stopNetworkStatsAlarm(final Context context) {
        Logger.e(TAG, "In stopAppUtilService() method");
        try {
            final SecurePreferences securePrefs = SecurePreferences
                    .getInstance(context);

            final Intent intent = new Intent(context, NetworkStatisticsReceiver.class);
            // This is looked up before the active check and is null when no match exists. cancel
            // is then never reached, because the check below fails first.
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_NO_CREATE);
            final AlarmManager alarmMgr = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);

            if (isNetworkStatsAlarmActive(context)) {
                alarmMgr.cancel(pendingIntent);
                pendingIntent.cancel();
                // After cancelling, the stored last-sync and last-failed-sync timestamps are
                // removed, so none from before the stop remain.
                if (securePrefs.contains("lastNetworkStatsSyncTime")) {
                    securePrefs.openEditor().remove("lastNetworkStatsSyncTime")
                            .apply();
                }
                if (securePrefs.contains("lastNetworkStatsSyncFailedTime")) {
                    securePrefs.openEditor().remove("lastNetworkStatsSyncFailedTime")
                            .apply();
                }

            }
        } catch (Exception e) {
            Logger.e(TAG, "Error while stopping appUtil service: ", e);
            e.printStackTrace();
        }
        Logger.e(TAG, "End of stopAppUtilService() method");
    }
    
    /**
     * Sets the location distance in meters
     */
    public static void setLocationDistance(final Context context, final int distance) {
        // getLocationDistance reads this key back with a default of 500.
        SecurePreferences.getInstance(context).openEditor()
                .putInt("location_distance_in_meter", distance).apply();
    }
    
    public static void setDeviceHierarchyLocationEnabled(final Context context, final boolean choice) {
        // isDeviceHierarchyLocationEnabled reads this key with a default of true.
        SecurePreferences.getInstance(context).openEditor()
                .putBoolean("DEVICE_HIERARCHY_LOCATION_ENABLED", choice).apply();
    }

    /**
     * Get Total Memory of the System in Human Readable Format
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static String getTotalMemoryText(Context context) {
        // MemoryInfo.totalMem exists only from API 16, so on older versions this returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            final ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // For example, 3,221,225,472 bytes gives gb 3.0 and "3.00 GB".
            return formatBytes(memoryInfo.totalMem);
        }
        return null;
    }
    
    public static void setDeviceHierarchyLocationTimeout(final Context context, final int timeout) {
        // getDeviceHierarchyLocationTimeout reads this key back with a default of 1 * 24 * 60 =
        // 1,440.
        SecurePreferences.getInstance(context).openEditor()
                .putInt("DEVICE_HIERARCHY_LOCATION_TIMEOUT", timeout).apply();
    }

    public static int getBatteryInfoPeriod(final Context context) {
        // Minutes, defaulting to 7 * 24 * 60 = 10,080, which is one week.
        return SecurePreferences.getInstance(context).getInt(
                "battery_info_collection_time_period", 7 * 24 * 60);
    }

    public static boolean isBatteryInfoEnabled(final Context context) {
        SecurePreferences securePrefs = SecurePreferences.getInstance(context);

        Logger.d(TAG,
                "In isBatteryInfoEnabled :"
                        + securePrefs.getBoolean("is_battery_info_feature_enabled", true));
        // A missing key reads as true, so battery info is enabled by default.
        return securePrefs.getBoolean("is_battery_info_feature_enabled", true);
    }

    public static void stopBatteryInfoAlarm(final Context context) {
        Logger.e(TAG, "In stopBatteryInfoAlarm() method");
        try {
            final SecurePreferences securePrefs = SecurePreferences
                    .getInstance(context);

            final Intent intent = new Intent(context, BatteryInfoReceiver.class);
            // Null when no match exists; the active check below then skips cancel.
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_NO_CREATE);
            final AlarmManager alarmMgr = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);

            if (isBatteryInfoAlarmActive(context)) {
                alarmMgr.cancel(pendingIntent);
                pendingIntent.cancel();
                if (batteryStatusReceiver != null) {
                    context.getApplicationContext().unregisterReceiver(batteryStatusReceiver);
                    batteryStatusReceiver = null;
                }
                // Clears the battery last-sync and last-failed timestamps only after an active
                // alarm was cancelled.
                if (securePrefs.contains("lastBatteryInfoSyncTime")) {
                    securePrefs.openEditor().remove("lastBatteryInfoSyncTime").apply();
                }
                if (securePrefs.contains("lastBatteryInfoFailedTime")) {
                    securePrefs.openEditor().remove("lastBatteryInfoFailedTime")
                            .apply();
                }

            }
        } catch (Exception e) {
            // Errors are logged and swallowed here.
            Logger.e(TAG, "Error while stopping battery Info service: ", e);
            e.printStackTrace();
        }
        Logger.e(TAG, "End of stopBatteryInfoAlarm() method");
    }

    public static boolean isBatteryInfoAlarmActive(final Context context) {
        Intent alarmIntent = new Intent(context, BatteryInfoReceiver.class);
        // True only if a BatteryInfoReceiver PendingIntent with request code 0 already exists;
        // FLAG_NO_CREATE never creates one.
        boolean alarmUp = (PendingIntent.getBroadcast(context, 0, alarmIntent,
                PendingIntent.FLAG_NO_CREATE) != null);
        Logger.d(TAG, "In isBatteryInfoAlarmActive :" + alarmUp);
        return alarmUp;
    }

    public static boolean isStorageInfoEnabled(final Context context) {
        SecurePreferences securePrefs = SecurePreferences.getInstance(context);

        Logger.d(TAG,
                "In isStorageInfoEnabled :"
                        + securePrefs.getBoolean("is_storage_info_feature_enabled", true));
        // A missing key reads as true, so storage info is enabled by default.
        return securePrefs.getBoolean("is_storage_info_feature_enabled", true);
    }
    
    public static int getStorageInfoPeriod(final Context context) {
        // Minutes, defaulting to 24 * 60 = 1,440, which is one day.
        return SecurePreferences.getInstance(context).getInt(
                "storage_info_collection_time_period", 24 * 60);
    }

    public static void stopStorageInfoAlarm(final Context context) {
        Logger.e(TAG, "In stopStorageInfoAlarm() method");
        try {
            final SecurePreferences securePrefs = SecurePreferences
                    .getInstance(context);

            final Intent intent = new Intent(context, StorageInfoReceiver.class);
            // Null when no match exists; the active check below then skips cancel.
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_NO_CREATE);
            final AlarmManager alarmMgr = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);

            if (isStorageInfoAlarmActive(context)) {
                alarmMgr.cancel(pendingIntent);
                pendingIntent.cancel();
                // These key names start with a lower-case "storage", unlike the battery and memory
                // keys; any code that writes them must use the same spelling.
                if (securePrefs.contains("laststorageInfoSyncTime")) {
                    securePrefs.openEditor().remove("laststorageInfoSyncTime").apply();
                }
                if (securePrefs.contains("laststorageInfoFailedTime")) {
                    securePrefs.openEditor().remove("laststorageInfoFailedTime")
                            .apply();
                }

            }
        } catch (Exception e) {
            Logger.e(TAG, "Error while stopping storage Info service: ", e);
            e.printStackTrace();
        }
        Logger.e(TAG, "End of stopStorageInfoAlarm() method");
    }

    public static boolean isStorageInfoAlarmActive(final Context context) {
        Intent alarmIntent = new Intent(context, StorageInfoReceiver.class);
        // True only if a StorageInfoReceiver PendingIntent with request code 0 already exists.
        boolean alarmUp = (PendingIntent.getBroadcast(context, 0, alarmIntent,
                PendingIntent.FLAG_NO_CREATE) != null);
        Logger.d(TAG, "In isStorageInfoAlarmActive :" + alarmUp);
        return alarmUp;
    }
    
    public static int getMemoryInfoPeriod(final Context context) {
        // Minutes, defaulting to 24 * 60 = 1,440.
        return SecurePreferences.getInstance(context).getInt(
                "memory_info_collection_time_period", 24 * 60);
    }

    public static boolean isMemoryEventEnabled(final Context context) {
        SecurePreferences securePrefs = SecurePreferences.getInstance(context);

        Logger.d(TAG,
                "In isMemoryEventEnabled :"
                        + securePrefs.getBoolean("is_memory_event_feature_enabled", true));
        // A missing key reads as true, so memory events are enabled by default.
        return securePrefs.getBoolean("is_memory_event_feature_enabled", true);
    }

    public static boolean isMemoryEventAlarmActive(final Context context) {
        Intent alarmIntent = new Intent(context, MemoryEventReceiver.class);
        // True only if a MemoryEventReceiver PendingIntent with request code 0 already exists.
        boolean alarmUp = (PendingIntent.getBroadcast(context, 0, alarmIntent,
                PendingIntent.FLAG_NO_CREATE) != null);
        Logger.d(TAG, "In isMemoryEventAlarmActive :" + alarmUp);
        return alarmUp;
    }

    /**
     * Stop Memory Event Alarm
     */
    public static void stopMemoryEventAlarm(final Context context) {
        Logger.e(TAG, "In stopMemoryEventAlarm() method");
        try {
            final SecurePreferences securePrefs = SecurePreferences
                    .getInstance(context);

            final Intent intent = new Intent(context, MemoryEventReceiver.class);

            final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_NO_CREATE);

            final AlarmManager alarmMgr = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);

            if (isMemoryEventAlarmActive(context)) {
                alarmMgr.cancel(pendingIntent);
                pendingIntent.cancel();
                // Clears the memory last-sync and last-failed timestamps only after an active
                // alarm was cancelled.
                if (securePrefs.contains("lastMemoryInfoSyncTime")) {
                    securePrefs.openEditor().remove("lastMemoryInfoSyncTime").apply();
                }
                if (securePrefs.contains("lastMemoryInfoFailedTime")) {
                    securePrefs.openEditor().remove("lastMemoryInfoFailedTime")
                            .apply();
                }

            }
        } catch (Exception e) {
            Logger.e(TAG, "Error while stopping memory event service: ", e);
            e.printStackTrace();
        }
        Logger.e(TAG, "End of stopMemoryEventAlarm() method");
    }
    

    public static int getLocationDistance(final Context context) {
        // Defaults to 500 when setLocationDistance was never called.
        return SecurePreferences.getInstance(context).getInt("location_distance_in_meter",
                500);
    }
    
    public static boolean isDeviceHierarchyLocationEnabled(final Context context) {
        // Defaults to true when never set.
        return SecurePreferences.getInstance(context).getBoolean(
                "DEVICE_HIERARCHY_LOCATION_ENABLED", true);
    }
    
    public static int getDeviceHierarchyLocationTimeout(final Context context) {
        // Defaults to 1 * 24 * 60 = 1,440 when never set.
        return SecurePreferences.getInstance(context).getInt("DEVICE_HIERARCHY_LOCATION_TIMEOUT", (1 * 24 * 60));
    }
    
    public static String getDeviceHierarchyLocation(final Context context) {
        // Null means no location has been stored.
        return SecurePreferences.getInstance(context).getString("DEVICE_HIERARCHY_LOCATION", null);
    }
    
    
    public static void handleDeviceHealthConfigChange(Context context) {
        Logger.e(TAG, "*** Into handleDeviceHealthConfigChange() ");
        // Each start call passes the current time, so a newly armed alarm has its first delivery
        // due at once, while an already active alarm is left unchanged. The start methods also
        // require the feature flag, so a feature that is sync-enabled but feature-disabled is
        // neither started nor stopped here.
        if (SyncSettings.isMemorySyncEnabled(context))
            AlarmScheduler.startMemoryEventAlarm(context, System.currentTimeMillis());
        else
            AlarmScheduler.stopMemoryEventAlarm(context);
        
        if (SyncSettings.isStorageSyncEnabled(context))
            AlarmScheduler.startStorageInfoAlarm(context, System.currentTimeMillis());
        else
            AlarmScheduler.stopStorageInfoAlarm(context);
        
        if (SyncSettings.isBatterySyncEnabled(context))
            AlarmScheduler.startBatteryInfoAlarm(context, System.currentTimeMillis());
        else
            AlarmScheduler.stopBatteryInfoAlarm(context);
        
        if (SyncSettings.isNetworkUtilSyncEnabled(context))
            AlarmScheduler.startNetworkStatsAlarm(context, System.currentTimeMillis());
        else
            AlarmScheduler.stopNetworkStatsAlarm(context);
    }

}
