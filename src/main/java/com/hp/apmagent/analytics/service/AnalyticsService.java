/*
 * Performs the same action-to-event mapping as AnalyticsJobIntentService, but as a
 * WakefulIntentService that overrides the completeRequest hook. Each recognized action pushes
 * exactly one Event, and EventQueue.processEvent later dispatches that event by its trigger type.
 * A null intent or any other action is ignored.
 */
package com.hp.apmagent.analytics.service;

import android.content.Intent;

import com.hp.apmagent.model.Event;
import com.hp.apmagent.service.WakefulIntentService;
import com.hp.util.Logger;

public class AnalyticsService extends WakefulIntentService {

    private static final String TAG = AnalyticsService.class.getSimpleName();

    public AnalyticsService() {
        super(TAG);
    }

    @Override
    protected void completeRequest(Intent intent) {
        Logger.debug(TAG, "***@ Into completeRequest() method");
        if (intent != null) {
            String action = intent.getAction();
            Logger.debug(TAG, "***@ Intent action : " + action);
            // The trigger types passed here, such as "send_network_utils", must match the strings
            // checked in EventQueue.processEvent. Otherwise the event reaches that method's
            // unknown-type branch and is deleted without being sent.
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
}
