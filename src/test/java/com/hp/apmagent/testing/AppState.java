/*
 * The app's singletons (preferences, keys, database, queues, managers) and its static flags
 * outlive a test's application, so a test would otherwise run against the previous test's.
 * restart() stops the queue workers the way unenrolment does, drops every singleton, resets the
 * static fields a test's callbacks leave set, and runs the application's start again: the test
 * then begins as a newly started app.
 */
package com.hp.apmagent.testing;

import android.app.Application;

import com.hp.apmagent.jobs.DeviceManager;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

public final class AppState {

    private static final String[] SINGLETONS = {"com.hp.common.device.DeviceManager",
            "com.hp.deviceinfo.DeviceInfo", "com.hp.apmagent.model.ApiUrl", "com.hp.apmagent.jobs.DeviceManager",
            "com.hp.apmagent.jobs.EnrollmentManager", "com.hp.apmagent.jobs.JobProcessor",
            "com.hp.apmagent.jobs.PendingSyncManager", "com.hp.apmagent.jobs.CommandQueue",
            "com.hp.apmagent.jobs.JobQueue", "com.hp.apmagent.jobs.EventQueue",
            "com.hp.apmagent.pinning.PinsetUpdater", "com.hp.apmagent.pinning.DeviceLocationReporter",
            "com.hp.apmagent.pinning.PinningManager", "com.hp.apmagent.db.DatabaseHelper",
            "com.hp.apmagent.device.DeviceManager2", "com.hp.apmagent.device.SecurityPolicyCommands",
            "com.hp.apmagent.utils.NotificationHelper",
            "com.hp.apmagent.security.DeviceSecurityManager", "com.hp.lhagent.data.security.SecurePreferences",
            "com.hp.lhagent.data.security.KeyManager", "com.hp.apmagent.device.DeviceManager",
            "com.hp.apmagent.analytics.collector.DeviceStatsCollector"};

    /**
     * Static fields that a test's callbacks set and a newly started process has at these values:
     * the flag a lock sets for the password change it makes itself (a real device's own broadcast
     * clears it), the receivers registered on that test's application, the bottom sheet's flag.
     */
    private static final Object[][] STATICS = {{"com.hp.apmagent.LighthouseApplication", "isReady", false},
            {"com.hp.apmagent.LighthouseApplication", "isOnline", false},
            {"com.hp.apmagent.LighthouseApplication", "userPresentReceiver", null},
            {"com.hp.apmagent.analytics.scheduler.AlarmScheduler", "bAttStatReceiver", null},
            {"com.hp.apmagent.debug.BackgroundLocationDialog", "dialogShown", false}};

    private AppState() {
    }

    public static Application restart() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        DeviceManager.getInstance(application).reset();
        dropSingletons();
        application.onCreate();
        return application;
    }

    /**
     * Drops every singleton and resets those static fields; the next getInstance builds each
     * singleton anew for the current application.
     */
    public static void dropSingletons() throws Exception {
        for (String name : SINGLETONS) {
            Class<?> type = Class.forName(name);
            Field instance;
            try {
                instance = type.getDeclaredField("instance");
            } catch (NoSuchFieldException e) {
                instance = type.getDeclaredField("sInstance");
            }
            instance.setAccessible(true);
            instance.set(null, null);
        }
        for (Object[] value : STATICS) {
            Field field = Class.forName((String) value[0]).getDeclaredField((String) value[1]);
            field.setAccessible(true);
            field.set(null, value[2]);
        }
    }
}
