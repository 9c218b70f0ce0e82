/*
 * Singleton worker that delivers stored events one at a time and then records each outcome in
 * storage. PendingSyncManager marks an event in_progress and enqueues it. This worker's thread
 * takes each EventTask, and processEvent picks a sender by trigger type from
 * SecurityPolicyCommands, DeviceManager, DeviceManager2 or DeviceStatsCollector. When a send
 * reports success the event is deleted. Otherwise it is saved as failed, and PendingSyncManager
 * later returns it to new for another attempt. isPending relies on EventTask equality, which
 * matches on id or on identical event type and trigger type.
 */
package com.hp.apmagent.jobs;

import android.content.Context;
import android.util.Log;

import com.hp.apmagent.analytics.collector.DeviceStatsCollector;
import com.hp.apmagent.analytics.scheduler.SyncSettings;
import com.hp.apmagent.device.DeviceManager;
import com.hp.apmagent.device.DeviceManager2;
import com.hp.apmagent.device.SecurityPolicyCommands;
import com.hp.apmagent.json.JsonParser;
import com.hp.apmagent.model.Event;
import com.hp.apmagent.network.NetworkManager;
import com.hp.lhagent.data.security.SecurePreferences;
import com.hp.util.Logger;

import java.util.HashMap;

public class EventQueue extends QueueWorker {

    private static String TAG = EventQueue.class.getSimpleName();

    private static EventQueue instance = null;

    private EventQueue(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized EventQueue getInstance(Context context) {
        if (instance == null) {
            instance = new EventQueue(context);
        }

        return instance;
    }

    /**
     * didActionSucceed starts false, and only branches that assign it can lead to deletion.
     */
    private void processEvent(Event event) {
        boolean didActionSucceed = false;
        Logger.debug(TAG, "Inside process with event: " + event.toString());
        if (event == null) {
            Logger.debug(TAG, "Can not process. Event is null");
            return;
        }
        // When the network check fails, the method returns before any storage update, so the event
        // keeps whatever state was saved before it was enqueued.
        if (!NetworkManager.canSend(context)) {
            Logger.debug(TAG, "Can not process eventProcessor, Network restriction is enabled");
            return;
        }

        String eventTriggerType = event.getEventTriggerType();
        if ("trigger_policy_violation".equalsIgnoreCase(eventTriggerType)) {
            SecurityPolicyCommands securityCommands = SecurityPolicyCommands.getInstance(context);
            didActionSucceed = securityCommands.reportPolicyViolations(event);
        } else if ("trigger_heartbeat".equalsIgnoreCase(eventTriggerType)
                || "trigger_heartbeat_enter_antitheft".equalsIgnoreCase(eventTriggerType)
                || "trigger_heartbeat_without_storage".equalsIgnoreCase(eventTriggerType)
                || "trigger_property_change".equalsIgnoreCase(eventTriggerType)) {
            // These branches call DeviceManager methods without assigning didActionSucceed. The
            // event is therefore always set to failed and updated at the end of the method.
            DeviceManager deviceManager = DeviceManager.getInstance(context);
            deviceManager.sendDeviceEvent(event);
        } else if ("trigger_inventory_change".equalsIgnoreCase(eventTriggerType)) {
            //Send event based on event type
            if (true == "apps-status".equals(event.getEventType())) {
                DeviceManager deviceManager = DeviceManager.getInstance(context);
                deviceManager.sendAppCatalogUpdateEvent(event);
            }

            //Check for the SOFTWARE_ANNOUNCE_CHANGE
            if ("announce-inventory-changed".equals(event.getEventType())) {
                SecurePreferences pref = SecurePreferences.getInstance(context);
                boolean disableAppsync = pref.getBoolean("byod_selection", false);
                //Checking whether app sync is enabled.
                if (disableAppsync || !SyncSettings.isMobileAppSyncEnabled(context)) {
                    Logger.debug(TAG, "Not processing SOFTWARE_ANNOUNCE_CHANGE event in BYOD ");
                }
                else{
                    DeviceManager2 deviceManager2 = DeviceManager2.getInstance(context);
                    didActionSucceed = deviceManager2.sendSoftwareInventoryEvent(event);
                }
            }
        } else if ("trigger_device_unlocked".equalsIgnoreCase(eventTriggerType)) {
            DeviceManager deviceManager = DeviceManager.getInstance(context);
            deviceManager.sendDeviceEvent(event);
        } else if ("trigger_update_location".equalsIgnoreCase(eventTriggerType)) {
            DeviceManager deviceManager = DeviceManager.getInstance(context);
            deviceManager.triggerLocation(event);
        } else if ("trigger_app_utilization".equalsIgnoreCase(eventTriggerType)) {
            DeviceStatsCollector deviceStatsCollector = DeviceStatsCollector.getInstance(context);
            didActionSucceed = deviceStatsCollector.sendAppUtilizationEvent(event);
        } else if ("send_network_utils".equalsIgnoreCase(eventTriggerType)) {
            Logger.debug(TAG, "***@ inside event processor- process Network Stats");
            DeviceStatsCollector deviceStatsCollector = DeviceStatsCollector.getInstance(context);
            didActionSucceed = deviceStatsCollector.sendNetworkUtilizationEvent(event);
        } else if ("send_system_event".equalsIgnoreCase(eventTriggerType)) {
            Log.e(TAG, "Process System event");
            DeviceStatsCollector deviceStatsCollector = DeviceStatsCollector.getInstance(context);
            didActionSucceed = deviceStatsCollector.sendHardwareHealthEvent(event);
        } else if ("send_battery_event".equalsIgnoreCase(eventTriggerType)) {
            DeviceStatsCollector deviceStatsCollector = DeviceStatsCollector.getInstance(context);
            didActionSucceed = deviceStatsCollector.sendBatteryInfoEvent(event);
        } else if ("send_customer_event".equalsIgnoreCase(eventTriggerType)) {
            DeviceStatsCollector deviceStatsCollector = DeviceStatsCollector.getInstance(context);
            didActionSucceed = deviceStatsCollector.sendCustomerInfo(event);
        } else if ("send_device_app_event".equalsIgnoreCase(eventTriggerType)) {
            Log.e(TAG, "Process Device app event");
            DeviceStatsCollector deviceStatsCollector = DeviceStatsCollector.getInstance(context);
            // The device-app trigger is split by event type: "device_app_update_event" sends all
            // device app data, and any other type takes the single-data path.
            if("device_app_update_event".equalsIgnoreCase(event.getEventType())) {
                didActionSucceed = deviceStatsCollector.sendAllDeviceAppData(event);
            } else {
                didActionSucceed = deviceStatsCollector.sendDeviceAppData(event);
            }
        } else if ("send_storage_event".equalsIgnoreCase(eventTriggerType)) {
            DeviceStatsCollector deviceStatsCollector = DeviceStatsCollector.getInstance(context);
            didActionSucceed = deviceStatsCollector.sendStorageInfoEvent(event);
        } else if ("send_memory_event".equalsIgnoreCase(eventTriggerType)) {
            Log.e(TAG, "Process memory info event");
            DeviceStatsCollector deviceStatsCollector = DeviceStatsCollector.getInstance(context);
            didActionSucceed = deviceStatsCollector.sendMemoryInfoEvent(event);
        } else if ("send_device_hierarchy_location_event".equalsIgnoreCase(eventTriggerType)) {
            Log.e(TAG, "Process Device Hierarchy Location info event");
            DeviceManager deviceManager = DeviceManager.getInstance(context);
            deviceManager.sendCachedLocationEvent(event);
        } else {
            HashMap<String, String> text = new HashMap<String, String>();
            text.put("unknown event type", eventTriggerType);
            text.put("event json", JsonParser.toJsonSimple(event));
            //an unknown type of event is treated as if the action succeeded, so it gets deleted
            didActionSucceed = true;
        }

        // Success removes the stored event. Failure keeps it but changes its state, so events are
        // never lost merely because a send failed.
        if (didActionSucceed) {
            event.deleteEvent(context);
        } else {
            // Failed events are picked up by PendingSyncManager.processPendingEvents, which sets
            // them back to new once their timestamp is more than 30 seconds old.
            event.setEventState("failed");
            Logger.debug(TAG, "EventDebugger - Update Event - process()");
            event.updateEvent(context);
        }
    }

    @Override
    public synchronized void reset() {
        super.reset();
        instance = null;
    }

    /**
     * Adds {@code event} to the end of the queue.
     *
     */
    public synchronized void enqueue(Event event) {
        Logger.info(TAG, "inside put adding Event to queue: " + event);
        try {
            EventTask eventTask = new EventTask();
            eventTask.event = event;
            queue.addLast(eventTask);
        } catch (IllegalStateException e) {
            //This should never happen; the queue should be unbounded.
            throw new Error(e);
        }
    }

    public synchronized boolean isPending(Event event) {
        EventTask eventTask = new EventTask();
        eventTask.event = event;

        Logger.debug(TAG, "EventDebugger - Inside isRequestPendingInQueue " + queue.toString());
        return queue.contains(eventTask);
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        while (running) {
            EventTask eventTask;
            try {
                // take blocks until an event arrives. An interrupt from stop sends control back to
                // the while condition, which ends the loop once running is false.
                eventTask = (EventTask) queue.take();
            } catch (InterruptedException ie) {
                continue; // Should terminate if we are no longer running
            }
            // Tasks holding a null event are skipped, so processEvent always receives a non-null
            // event from this loop.
            if (eventTask.event != null) {
                processEvent(eventTask.event);
            }
        }
    }

    private static class EventTask {

        public Event event;

        @Override
        public boolean equals(Object obj) {
            EventTask that = (EventTask) obj;
            Logger.debug(TAG, "EventDebugger - Task class and equals() method called " +
                    "new object " + this.event.toString() + " and previous object " + that.event.toString());
            // Rows with the same id match first. Failing that, distinct rows still match when both
            // event type and trigger type are equal. For example, ids 3 and 9 that are both
            // "apps-status" / "trigger_inventory_change" compare equal, so the second is not
            // queued while the first is pending.
            if (this.event.mId == that.event.mId) {
                return true;
            } else if (this.event.getEventType() != null &&
                    this.event.getEventType().equals(that.event.getEventType()) &&
                    this.event.getEventTriggerType() != null &&
                    this.event.getEventTriggerType().equals(that.event.getEventTriggerType())) {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // The hash uses the id alone. LinkedBlockingDeque.contains relies only on equals, so
            // this hash plays no part in isPending.
            return String.valueOf(event.mId).hashCode();
        }

        @Override
        public String toString() {
            return event.toString();
        }
    }
}
