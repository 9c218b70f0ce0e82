/*
 * Handles the memory event alarm in the same way as the other sync receivers, returning at once if
 * memory events or memory sync are disabled. After a boot it works out when the next alarm should
 * fire from the last failed or successful memory sync, and then re-arms the alarm. For every other
 * action it asks the analytics service to send memory info, through JobIntentService on Android
 * 8.0 and later or through a wakeful service start before that.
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

public class MemoryEventReceiver extends WakefulBroadcastReceiver
{
    /**
     * Fetched again on each broadcast and only read while rescheduling after boot.
     */
    SecurePreferences prefs;

    // memory info sync interval in milliseconds
    private long getMemoryIntervalMillis(final Context context) {
        final long periodMinutes = AlarmScheduler.getMemoryInfoPeriod(context);
        return TimeUnit.MINUTES.toMillis(periodMinutes);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        prefs = SecurePreferences.getInstance(context);
        if (!AlarmScheduler.isMemoryEventEnabled(context)) return;
        if (!SyncSettings.isMemorySyncEnabled(context)) return;

        // To correctly handle the broadcast intent after device reboot
        if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())){

            // Stays 0 when neither the failed nor the sync time is stored, which gives a full
            // interval.
            long deltaTime = 0;
            // time elapsed since the last failed or, failing that, the last
            // successful sync; the next alarm is brought forward by it

            if(prefs.getString("lastMemoryInfoFailedTime", null) != null) {
                long lastSyncTime = DateUtils.parseCompactUtc(prefs.getString("lastMemoryInfoFailedTime", null)).getTime();
                deltaTime = Calendar.getInstance().getTimeInMillis() - lastSyncTime;
            } else  if (prefs.getString("lastMemoryInfoSyncTime", null) != null) {
                long lastSyncTime = DateUtils.parseCompactUtc(prefs.getString("lastMemoryInfoSyncTime", null)).getTime();
                deltaTime = Calendar.getInstance().getTimeInMillis() - lastSyncTime;
            }

            // Example: a 15-minute period is 900,000 ms; if the last failure was 5 minutes
            // (300,000 ms) ago, startAt = now + 600,000, ten minutes away.
            long startAt = System.currentTimeMillis() + (getMemoryIntervalMillis(context) - deltaTime);
            AlarmScheduler.startMemoryEventAlarm(context, startAt);
        }else{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent i = new Intent(context, AnalyticsJobIntentService.class);
                i.setAction("send_memory_info");
                AnalyticsJobIntentService.enqueueWork(context, i);
            } else {
                final Intent i = new Intent(context, AnalyticsService.class);
                i.setAction("send_memory_info");
                startWakefulService(context, i);
            }
        }
        // Reports RESULT_OK on every path that gets past the two enabled checks.
        setResultCode(Activity.RESULT_OK);
    }
}
