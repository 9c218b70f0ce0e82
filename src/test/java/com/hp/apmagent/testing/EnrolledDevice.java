/*
 * Test-side start of an enrolled device. The app's singletons outlive a test's application, so
 * they are dropped first; then the stand-in server starts, the server-URL setting points at it
 * and the device enrols through the app's own EnrollmentManager (versions, sign-in, register,
 * authenticate and the post-enrolment start-up that starts the queue workers), off the main
 * thread as the command queue runs it. stop() ends the app's threads (AppState.stopThreads) and
 * waits for the work they were doing, which would otherwise end in the next test's database.
 */
package com.hp.apmagent.testing;

import android.content.Context;

import com.hp.apmagent.jobs.EnrollmentManager;
import com.hp.apmagent.model.AnalyticsData;
import com.hp.apmagent.model.Event;
import com.hp.apmagent.model.User;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.lhagent.data.security.KeyManager;

import java.util.concurrent.Callable;

public final class EnrolledDevice {

    public static final String EMAIL = "user@example.com";

    private EnrolledDevice() {
    }

    public static StandInServer enrol(final Context context) throws Exception {
        AppState.dropSingletons();
        StandInServer server = new StandInServer();
        server.addUser(EMAIL, "secret", null);
        KeyManager.getInstance(context).initialize();
        LighthouseUtils.setServerUrl(context, server.baseUrl());
        Thread enrolment = new Thread(() -> {
            // The command queue that jobs.DeviceManager starts gives EnrollmentManager its listener.
            com.hp.apmagent.jobs.DeviceManager.getInstance(context);
            User user = new User();
            user.setEmail(EMAIL);
            user.setPassword("secret");
            user.setAuthority("hptpm/basic");
            EnrollmentManager.getInstance(context).negotiateApi(user);
            EnrollmentManager.getInstance(context).registerDevice(null, new AnalyticsData());
        });
        enrolment.start();
        enrolment.join();
        if (!LighthouseUtils.isEnrolled(context)) {
            server.stop();
            throw new AssertionError("The device did not enrol with the stand-in");
        }
        return server;
    }

    /** Waits up to 30 s for the condition, which the app's worker threads make true. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            Thread.sleep(200);
        }
    }

    /** Waits until the events queued so far have been tried: none is new or in progress. */
    public static void awaitEventsTried(Context context) throws Exception {
        await(() -> Event.restoreEvents(context, null, null, Event.Status.NEW).isEmpty()
                && Event.restoreEvents(context, null, null, Event.Status.IN_PROGRESS).isEmpty());
    }

    public static void stop(Context context, StandInServer server) throws Exception {
        AppState.stopThreads(context);
        server.stop();
    }
}
