/*
 * Processes GCM pushes as queued work through JobIntentService, with the same filtering and
 * throttling as GCMIntentService. Callers hand work in through enqueue. onHandleWork acts only on
 * non-empty extras of message type "gcm", and calls DeviceManager.getJobs() only if over 2000 ms
 * have passed since the last push acted on. Both services read and write "last_gcm_timestamp", so
 * they share one throttle window.
 */
package com.hp.apmagent.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.hp.apmagent.jobs.DeviceManager;
import com.hp.util.Logger;
import com.hp.lhagent.data.security.SecurePreferences;

public class GCMJobIntentService extends JobIntentService {

    private static final String TAG = GCMJobIntentService.class.getSimpleName();

    public static void enqueue(Context context, Intent work) {
        // JobIntentService requires every enqueue for a given class to use the same job ID, so
        // 1000 must stay fixed for this class.
        enqueueWork(context, GCMJobIntentService.class, 1000, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Logger.info(TAG, "onHandleWork");
        Log.d(TAG, "onHandleWork Job Service");
        // Get the extras and message type
        Bundle extras = intent.getExtras();
        String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent);

        if (!extras.isEmpty()) {
            if ("gcm".equals(messageType)) {
                Logger.info(TAG, "Received: " + extras.toString());
                SecurePreferences securePreferences = SecurePreferences.getInstance(getApplicationContext());

                long systemCurrentTimeInMillis = System.currentTimeMillis();
                // The key is shared with GCMIntentService, so a push acted on by either service
                // starts the 2000 ms window for both.
                long previousGCMTimeMillis = securePreferences.getLong("last_gcm_timestamp", 0L);

                Logger.info(TAG, "System Time: " + systemCurrentTimeInMillis);
                Logger.info(TAG, "PRevious GCM Time: " + previousGCMTimeMillis);
                Logger.info(TAG, "systemCurrentTimeMillis - previousGCMTimeMillis: " + (systemCurrentTimeInMillis - previousGCMTimeMillis));

                // ignore messages arriving within 2 seconds of the previous one
                if (systemCurrentTimeInMillis - previousGCMTimeMillis > 2000L) {
                    DeviceManager deviceManagerInstance = DeviceManager.getInstance(this);
                    deviceManagerInstance.getJobs();
                    securePreferences.openEditor().putLong("last_gcm_timestamp", systemCurrentTimeInMillis).commit();
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The parent still does its own start handling, but START_REDELIVER_INTENT replaces its
        // return value, asking the system to redeliver the intent if the process is killed before
        // the work finishes.
        super.onStartCommand(intent, flags, startId);
        return START_REDELIVER_INTENT;
    }
}
