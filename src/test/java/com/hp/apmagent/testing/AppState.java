/*
 * The app's singletons (preferences, keys, database, queues, managers), its static flags and
 * the threads it starts outlive a test's application, so a test would otherwise run against the
 * previous test's. NewProcess clears them before Robolectric creates each test's application.
 * restart() stops the threads that application's start began (stopThreads), drops every
 * singleton, resets the static fields a test's callbacks leave set, and runs the application's
 * start again: the test then begins as a newly started app.
 */
package com.hp.apmagent.testing;

import android.app.Application;
import android.content.Context;

import com.hp.apmagent.jobs.DeviceManager;
import com.hp.apmagent.jobs.QueueWorker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
            {"com.hp.apmagent.analytics.scheduler.AlarmScheduler", "batteryStatusReceiver", null},
            {"com.hp.apmagent.debug.BackgroundLocationDialog", "dialogShown", false}};

    private static final String[] WORKERS = {"com.hp.apmagent.jobs.CommandQueue", "com.hp.apmagent.jobs.EventQueue",
            "com.hp.apmagent.jobs.JobQueue", "com.hp.apmagent.jobs.JobProcessor"};

    private AppState() {
    }

    public static Application restart() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        dropSingletons();
        application.onCreate();
        return application;
    }

    /**
     * Stops the threads, drops every singleton and resets those static fields; the next getInstance
     * builds each singleton anew for the current application.
     */
    public static void dropSingletons() throws Exception {
        stopThreads(RuntimeEnvironment.getApplication());
        dropState();
    }

    /** Drops every singleton and resets those static fields (the threads stopped already). */
    static void dropState() throws Exception {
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

    /**
     * Stops the queue workers the way unenrolment does and waits until they, and each thread of the
     * app's own Thread classes (a sweep of the pending work, the push-key check, a report), have
     * ended. Otherwise they go on into the next test and work on its singletons, or build them anew
     * for this test's application. A worker that such a thread starts again is stopped in turn.
     * Without a context (between two tests) the workers are stopped directly.
     */
    public static void stopThreads(Context context) throws Exception {
        List<Thread> running = threads(context == null);
        if (context != null) {
            DeviceManager.getInstance(context).reset();
        }
        while (!running.isEmpty()) {
            for (Thread thread : running) {
                thread.join(10000);
                if (thread.isAlive()) {
                    // Robolectric's reset after each test drops the preference writes still queued,
                    // so a commit() that waits for one waits for good; interrupted, it returns false.
                    thread.interrupt();
                    thread.join(20000);
                }
                if (thread.isAlive()) {
                    throw new AssertionError(thread + " still runs: " + Arrays.toString(thread.getStackTrace()));
                }
            }
            running = threads(true);
        }
    }

    /** The running queue workers' threads (with stop, each such worker is reset) and the app's threads. */
    private static List<Thread> threads(boolean stop) throws Exception {
        List<Thread> running = new ArrayList<Thread>();
        Field thread = QueueWorker.class.getDeclaredField("thread");
        thread.setAccessible(true);
        for (String name : WORKERS) {
            Field instance = Class.forName(name).getDeclaredField("instance");
            instance.setAccessible(true);
            QueueWorker worker = (QueueWorker) instance.get(null);
            if (worker != null && thread.get(worker) != null) {
                running.add((Thread) thread.get(worker));
                if (stop) {
                    worker.reset();
                }
            }
        }
        for (Thread other : Thread.getAllStackTraces().keySet()) {
            if (other != Thread.currentThread() && other.getClass().getName().startsWith("com.hp.")) {
                running.add(other);
            }
        }
        return running;
    }
}
