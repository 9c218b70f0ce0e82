/*
 * Re-arms the battery info alarm after a boot, or hands the battery work to a background service
 * for any other broadcast. Both the scheduler flag and the sync setting must be on, or nothing
 * happens. On boot, the next alarm is timed one interval after the last failed sync, or after the
 * last successful one when no failure is stored, so a reboot does not restart the full wait. Other
 * actions queue "send_battery_info" to AnalyticsJobIntentService on Android 8.0 and later, or
 * start AnalyticsService wakefully before that.
 */
package com.hp.apmagent.analytics.receiver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.hp.apmagent.analytics.scheduler.AlarmScheduler;
import com.hp.apmagent.analytics.scheduler.SyncSettings;
import com.hp.apmagent.analytics.service.AnalyticsJobIntentService;
import com.hp.apmagent.analytics.service.AnalyticsService;
import com.hp.util.DateUtils;
import com.hp.lhagent.data.security.SecurePreferences;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Handles the battery info alarm: reschedules it after a reboot, otherwise
 * hands the battery info sync to the analytics service.
 */
public class BatteryInfoReceiver extends WakefulBroadcastReceiver {
    /**
     * Fetched again on every onReceive and only read while rescheduling after boot.
     */
    SecurePreferences prefs;

    // battery info sync interval in milliseconds
    private long getBatteryIntervalMillis(final Context context) {
        // AlarmScheduler gives the period in minutes; for example, 30 becomes 1,800,000 ms.
        final long periodMinutes = AlarmScheduler.getBatteryInfoPeriod(context);
        return TimeUnit.MINUTES.toMillis(periodMinutes);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        prefs = SecurePreferences.getInstance(context);
        if (!AlarmScheduler.isBatteryInfoEnabled(context)) return;
        if (!SyncSettings.isBatterySyncEnabled(context)) return;

        // To correctly handle the broadcast intent after device reboot
        if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

            long deltaTime = 0;
            // time elapsed since the last failed or, failing that, the last
            // successful sync; the next alarm is brought forward by it

            if(prefs.getString("lastBatteryInfoFailedTime", null) != null) {
                long lastSyncTime = DateUtils.parseCompactUtc(prefs.getString("lastBatteryInfoFailedTime", null)).getTime();
                deltaTime = Calendar.getInstance().getTimeInMillis() - lastSyncTime;
            } else  if (prefs.getString("lastBatteryInfoSyncTime", null) != null) {
                long lastSyncTime = DateUtils.parseCompactUtc(prefs.getString("lastBatteryInfoSyncTime", null)).getTime();
                deltaTime = Calendar.getInstance().getTimeInMillis() - lastSyncTime;
            }

            // Example: a 60-minute interval (3,600,000 ms) and a sync 20 minutes ago (1,200,000
            // ms) give now + 2,400,000, so the alarm fires in 40 minutes. With no stored time the
            // delta stays 0 and the wait is a full interval; a delta larger than the interval puts
            // startAt before now.
            long startAt = System.currentTimeMillis() + (getBatteryIntervalMillis(context) - deltaTime);
            AlarmScheduler.startBatteryInfoAlarm(context, startAt);
        }else{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent i = new Intent(context, AnalyticsJobIntentService.class);
                i.setAction("send_battery_info");
                AnalyticsJobIntentService.enqueueWork(context, i);
            } else {
                final Intent i = new Intent(context, AnalyticsService.class);
                i.setAction("send_battery_info");
                startWakefulService(context, i);
            }
        }
        setResultCode(Activity.RESULT_OK);
    }
}
