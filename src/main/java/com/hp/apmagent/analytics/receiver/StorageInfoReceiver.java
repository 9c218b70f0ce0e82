/*
 * Reacts to the storage info alarm broadcast and to boot completion, provided storage info
 * collection and storage sync are both enabled. At boot it reads the last storage failure or sync
 * time from SecurePreferences, parses it as compact UTC, and schedules the next storage alarm so
 * that one full period elapses from that time. For any other action it forwards a
 * "send_storage_info" request to the analytics service, choosing JobIntentService or a wakeful
 * service by Android version.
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

public class StorageInfoReceiver extends WakefulBroadcastReceiver {

    SecurePreferences prefs;

    // storage info sync interval in milliseconds
    private long getStorageIntervalMillis(final Context context) {
        final long periodMinutes = AlarmScheduler.getStorageInfoPeriod(context);
        return TimeUnit.MINUTES.toMillis(periodMinutes);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        prefs = SecurePreferences.getInstance(context);
        if (!AlarmScheduler.isStorageInfoEnabled(context)) return;
        if (!SyncSettings.isStorageSyncEnabled(context)) return;

        // To correctly handle the broadcast intent after device reboot
        if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())){

            long deltaTime = 0;
            // time elapsed since the last failed or, failing that, the last
            // successful sync; the next alarm is brought forward by it

            if(prefs.getString("laststorageInfoFailedTime", null) != null) {
                long lastSyncTime = DateUtils.parseCompactUtc(prefs.getString("laststorageInfoFailedTime", null)).getTime();
                deltaTime = Calendar.getInstance().getTimeInMillis() - lastSyncTime;
            } else  if (prefs.getString("laststorageInfoSyncTime", null) != null) {
                long lastSyncTime = DateUtils.parseCompactUtc(prefs.getString("laststorageInfoSyncTime", null)).getTime();
                deltaTime = Calendar.getInstance().getTimeInMillis() - lastSyncTime;
            }

            // Example: a period of 1,440 minutes is 86,400,000 ms; a sync 6 hours (21,600,000 ms)
            // ago gives startAt = now + 64,800,000, 18 hours away.
            long startAt = System.currentTimeMillis() + (getStorageIntervalMillis(context) - deltaTime);
            AlarmScheduler.startStorageInfoAlarm(context, startAt);
        }else{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent i = new Intent(context, AnalyticsJobIntentService.class);
                i.setAction("send_storage_info");
                AnalyticsJobIntentService.enqueueWork(context, i);
            } else {
                final Intent i = new Intent(context, AnalyticsService.class);
                i.setAction("send_storage_info");
                startWakefulService(context, i);
            }
        }
        // Set after either branch, so the broadcast result is OK whether the alarm was rescheduled
        // or the work handed off.
        setResultCode(Activity.RESULT_OK);
    }
}
