/*
 * The app's singletons (preferences, keys, database, queues, managers) outlive a test's
 * application, so a test would otherwise run against the previous test's. restart() stops the
 * queue workers the way unenrolment does, drops every singleton (and the user-present receiver)
 * and runs the application's start again: the test then begins as a newly started app.
 */
package com.hp.apmagent.testing;

import android.app.Application;

import com.hp.apmagent.LighthouseApplication;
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

    private AppState() {
    }

    public static Application restart() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        DeviceManager.getInstance(application).reset();
        dropSingletons();
        application.onCreate();
        return application;
    }

    /** Drops every singleton; the next getInstance builds it anew for the current application. */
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
        // The user-present receiver an earlier test's lock registered, on that test's application.
        Field receiver = LighthouseApplication.class.getDeclaredField("userPresentReceiver");
        receiver.setAccessible(true);
        receiver.set(null, null);
    }
}
