/*
 * Handles incoming GCM pushes on a worker thread and uses them to call DeviceManager.getJobs(). It
 * throttles pushes with a timestamp stored under "last_gcm_timestamp" in SecurePreferences. A push
 * with non-empty extras and message type "gcm" is acted on only if more than 2000 ms have passed
 * since the last push that was acted on. The wakeful start from GCMReceiver is completed at the
 * end in every case.
 */
package com.hp.apmagent.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.hp.apmagent.jobs.DeviceManager;
import com.hp.apmagent.receiver.GCMReceiver;
import com.hp.util.Logger;
import com.hp.lhagent.data.security.SecurePreferences;

public class GCMIntentService extends IntentService {

    private static final String TAG = GCMIntentService.class.getSimpleName();

    public GCMIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.info(TAG, "onHandleIntent");
        // Get the extras and message type
        Bundle extras = intent.getExtras();
        // Classifies the intent, so only ordinary "gcm" data messages pass the check below; other
        // types are ignored.
        String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent);

        if (!extras.isEmpty()) {
            if ("gcm".equals(messageType)) {
                Logger.info(TAG, "Received: " + extras.toString());
                SecurePreferences securePreferences = SecurePreferences.getInstance(getApplicationContext());

                long systemCurrentTimeInMillis = System.currentTimeMillis();
                // A missing timestamp defaults to 0, so the first push is always acted on.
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

        // Called after both handled and skipped messages, so the wakeful start that launched this
        // service is always released.
        GCMReceiver.completeWakefulIntent(intent);
    }
}
