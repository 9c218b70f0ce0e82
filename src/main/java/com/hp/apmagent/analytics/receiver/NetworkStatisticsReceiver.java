/*
 * Drives network statistics collection from an alarm broadcast. Nothing runs unless both the
 * AlarmScheduler network stats flag and the SyncSettings network utilisation sync are on. A
 * BOOT_COMPLETED intent only reschedules, through startNetworkStatsAlarm, and shortens the wait
 * by the time since the last failed sync, or else the last successful one. Any other intent queues
 * "send_network_statistics" for AnalyticsJobIntentService or, below Android 8.0, starts
 * AnalyticsService holding a wake lock.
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

public class NetworkStatisticsReceiver extends WakefulBroadcastReceiver {
    SecurePreferences prefs;

    // network statistics sync interval in milliseconds
    private long getNetworkIntervalMillis(final Context context) {
        final long periodMinutes = AlarmScheduler.getNetworkStatsPeriod(context);
        return TimeUnit.MINUTES.toMillis(periodMinutes);
    }

    @Override
    public void onReceive(Context context, Intent intent){
        prefs = SecurePreferences.getInstance(context);
        if (!AlarmScheduler.isNetworkStatsEnabled(context)) return;
        if (!SyncSettings.isNetworkUtilSyncEnabled(context)) return;

        // To correctly handle the broadcast intent after device reboot
        if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())){

            long deltaTime = 0;
            // time elapsed since the last failed or, failing that, the last
            // successful sync; the next alarm is brought forward by it

            if(prefs.getString("lastNetworkStatsSyncFailedTime", null) != null) {
                long lastSyncTime = DateUtils.parseCompactUtc(prefs.getString("lastNetworkStatsSyncFailedTime", null)).getTime();
                deltaTime = Calendar.getInstance().getTimeInMillis() - lastSyncTime;
            } else  if (prefs.getString("lastNetworkStatsSyncTime", null) != null) {
                long lastSyncTime = DateUtils.parseCompactUtc(prefs.getString("lastNetworkStatsSyncTime", null)).getTime();
                deltaTime = Calendar.getInstance().getTimeInMillis() - lastSyncTime;
            }

            // Example: a period of 120 minutes (7,200,000 ms) and a last sync 150 minutes
            // (9,000,000 ms) ago give startAt = now − 1,800,000, half an hour in the past.
            long startAt = System.currentTimeMillis() + (getNetworkIntervalMillis(context) - deltaTime);
            AlarmScheduler.startNetworkStatsAlarm(context, startAt);
        }else{
            // From Android 8.0, JobIntentService queues the work itself; older versions start the
            // service holding a wake lock taken by startWakefulService.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent i = new Intent(context, AnalyticsJobIntentService.class);
                i.setAction("send_network_statistics");
                AnalyticsJobIntentService.enqueueWork(context, i);
            } else {
                final Intent i = new Intent(context, AnalyticsService.class);
                i.setAction("send_network_statistics");
                startWakefulService(context, i);
            }
        }
        setResultCode(Activity.RESULT_OK);
    }
}
