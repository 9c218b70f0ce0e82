/*
 * Turns an analytics action carried by an intent into a stored event, so that network, battery,
 * storage or memory reporting can be requested from the background. Callers queue work through the
 * static enqueueWork, which always uses the same job id. JobIntentService then calls onHandleWork
 * off the main thread. That method compares the intent action with four fixed strings and calls
 * Event.pushEvent with a matching trigger type and event type. A null intent or an unrecognized
 * action does nothing.
 */
package com.hp.apmagent.analytics.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.hp.apmagent.model.Event;
import com.hp.util.Logger;

public class AnalyticsJobIntentService extends JobIntentService {

    private static final String TAG = AnalyticsJobIntentService.class.getSimpleName();

    public static void enqueueWork(Context context, Intent intent) {
        // JobIntentService ties one job id to one service class, so 1002 must stay the same on
        // every enqueue of this class.
        enqueueWork(context, AnalyticsJobIntentService.class, 1002, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Logger.debug(TAG, "***@ Into completeRequest() method");
        if (intent != null) {
            String action = intent.getAction();
            Logger.debug(TAG, "***@ Intent action : " + action);
            if ("send_network_statistics".equals(action)) {
                Logger.debug(TAG, "***@ Into completeRequest() method to send Network Statistics");
                Event.pushEvent(getApplicationContext(), "send_network_utils", "NetworkUtilization");
            } else if ("send_battery_info".equals(action)) {
                Logger.debug(TAG, "***@ Into completeRequest() method to send Battery info");
                Event.pushEvent(getApplicationContext(), "send_battery_event", "battery_event");
            } else if ("send_storage_info".equals(action)) {
                Logger.debug(TAG, "***@ Into completeRequest() method to send storage info");
                Event.pushEvent(getApplicationContext(), "send_storage_event", "storage_event");
            } else if ("send_memory_info".equals(action)) {
                Logger.debug(TAG, "***@ Into completeRequest() method to send memory info");
                Event.pushEvent(getApplicationContext(), "send_memory_event", "memory_event");
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The superclass result is discarded, and START_REDELIVER_INTENT asks the system to
        // redeliver the last intent if the process is killed before that intent has been handled.
        return START_REDELIVER_INTENT;
    }
}
