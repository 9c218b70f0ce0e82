/*
 * J10 on an enrolled device whose server key is the stand-in's (what provisioning stores): a job
 * handed to the stand-in is fetched through each trigger the app has (push, the polling alarm, a
 * network change), run, and its result comes back as a signed PUT; a failed PUT is sent again at
 * the next sweep, also behind a stored wipe; a worker started again after a stop runs the next
 * job; a job with a bad signature is reported failed; a job signed with another server key than
 * the stored one provisions again, and only provisioning's result reaches the batch's replay;
 * 401s past the grace period drop the enrolment.
 */
package com.hp.apmagent.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.hp.apmagent.LighthouseApplication;
import com.hp.apmagent.model.Event;
import com.hp.apmagent.model.Job;
import com.hp.apmagent.testing.EnrolledDevice;
import com.hp.apmagent.testing.QueuedWork;
import com.hp.apmagent.testing.StandInServer;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.lhagent.data.security.KeyManager;
import com.hp.lhagent.data.security.SecurePreferences;
import com.hp.util.ApiException;
import com.hp.util.DateUtils;

import java.lang.reflect.Field;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** Jobs reach the device through each trigger and their results reach the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class JobRoundTripTest {

    private Context context;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = EnrolledDevice.enrol(context);
        KeyManager keyManager = KeyManager.getInstance(context);
        keyManager.setServerPublicKey(server.serverPublicKey());
        keyManager.save();
    }

    @After
    public void tearDown() throws Exception {
        EnrolledDevice.stop(context, server);
    }

    /** A settings job whose handler needs nothing of the device. */
    private long addJob(boolean badSignature) throws Exception {
        return server.addJob(KeyManager.getInstance(context).getDeviceId(), "MPIPolicyOptions",
                "{\"submit_help_request\":true}", badSignature);
    }

    /** The last result the stand-in received for the job, or null. */
    private JSONObject report(long id) throws Exception {
        JSONArray results = server.received().getJSONArray("job_results");
        for (int i = results.length() - 1; i >= 0; i--) {
            if (results.getJSONObject(i).getLong("job_id") == id) {
                return results.getJSONObject(i);
            }
        }
        return null;
    }

    /** Delivers the broadcasts sent so far and runs the work their receivers queued. */
    private void runQueuedWork() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        QueuedWork.runAll();
    }

    /** The job ran and its signed result came back to the server; the device keeps no row of it. */
    private void assertReported(long id) throws Exception {
        EnrolledDevice.await(() -> report(id) != null && Job.restoreJobsWithJobID(context, (int) id) == null);
        JSONObject report = report(id);
        assertTrue(report.getBoolean("valid"));
        JSONObject payload = report.getJSONObject("job").getJSONObject("job_payload");
        assertEquals("finished", payload.getString("state"));
        assertTrue(new JSONObject(payload.getString("result")).getBoolean("success"));
    }

    @Test
    public void pushFetchesTheJobAndItsResultIsReported() throws Exception {
        long id = addJob(false);
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(context.getPackageName()).putExtra("message", "jobs"));
        runQueuedWork();
        assertReported(id);
    }

    @Test
    public void pollingAlarmFetchesTheJobAndItsResultIsReported() throws Exception {
        long id = addJob(false);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm polling = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("jobPolling".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                polling = alarm;
            }
        }
        assertNotNull("enrolment arms the polling alarm", polling);
        alarms.fireAlarm(polling);
        runQueuedWork();
        assertReported(id);
    }

    @Test
    public void networkChangeFetchesTheJobAndItsResultIsReported() throws Exception {
        long id = addJob(false);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runQueuedWork();
        assertReported(id);
    }

    @Test
    public void failedPutIsSentAgainAtTheNextFetch() throws Exception {
        server.failNext("PUT /api/v1.1/devices/", 500, 1, null);
        long id = addJob(false);
        DeviceManager.getInstance(context).getJobs();
        EnrolledDevice.await(() -> !Job.restoreJobsWithState(context, "finished").isEmpty());
        assertNull(report(id));

        DeviceManager.getInstance(context).getJobs();
        assertReported(id);
    }

    @Test
    public void failedPutBehindAStoredSanitizeJobIsSentAgain() throws Exception {
        // A wipe whose own result PUT failed stays stored as finished, ahead of the next job.
        shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(LighthouseApplication.receiverComponent);
        server.failNext("PUT /api/v1.1/devices/", 500, 2, null);
        server.addJob(KeyManager.getInstance(context).getDeviceId(), "cmd-exec-sanitize", "{\"method\":\"default\"}", false);
        DeviceManager.getInstance(context).getJobs();
        EnrolledDevice.await(() -> !Job.restoreJobsWithState(context, "finished").isEmpty());
        long id = addJob(false);
        DeviceManager.getInstance(context).getJobs();
        EnrolledDevice.await(() -> Job.restoreJobsWithState(context, "finished").size() == 2);

        DeviceManager.getInstance(context).getJobs();
        assertReported(id);
        assertEquals(0, shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).getWipeCalledTimes());
    }

    @Test
    public void stoppedWorkerStartsAgainAndRunsTheNextJob() throws Exception {
        JobProcessor worker = JobProcessor.getInstance(context);
        worker.stop();
        worker.start();
        long id = addJob(false);
        DeviceManager.getInstance(context).getJobs();
        assertReported(id);
    }

    @Test
    public void jobWithABadSignatureIsNotRunAndIsReportedFailed() throws Exception {
        long id = addJob(true);
        DeviceManager.getInstance(context).getJobs();
        EnrolledDevice.await(() -> report(id) != null);
        JSONObject report = report(id);
        assertTrue(report.getBoolean("valid"));
        JSONObject payload = report.getJSONObject("job").getJSONObject("job_payload");
        assertEquals("failed", payload.getString("state"));
        assertEquals(241, new JSONObject(payload.getString("result")).getJSONObject("error_description").getInt("code"));
        assertFalse(LighthouseUtils.isSubmitCaseEnabled(context));
    }

    @Test
    public void revokedServerKeyProvisionsAgainAndOnlyProvisioningReachesTheReplay() throws Exception {
        // As after the server changed its key: the device holds another one than the stand-in's.
        KeyManager keyManager = KeyManager.getInstance(context);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyManager.setServerPublicKey(Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded()));
        keyManager.save();
        DeviceManager deviceManager = DeviceManager.getInstance(context);
        // ProvisioningCallback's channel: it replays the batch when a 1 arrives there.
        List<Integer> provisioning = new CopyOnWriteArrayList<>();
        deviceManager.addListener(new JobStatusAdapter() {
            @Override
            public void onProvisioningResult(int status, ApiException result) {
                provisioning.add(status);
            }
        });
        Field broadcaster = DeviceManager.class.getDeclaredField("broadcaster");
        broadcaster.setAccessible(true);
        Field listeners = JobStatusBroadcaster.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        Callable<Boolean> replayWaits = () -> ((Map<?, ?>) listeners.get(broadcaster.get(deviceManager))).keySet()
                .stream().anyMatch(listener -> listener.getClass().getSimpleName().equals("ProvisioningCallback"));

        long id = addJob(false);
        deviceManager.getJobs();
        // The job names the stand-in's key, so the device provisions again; the app's trust root
        // refuses the stand-in's provisioning, so the batch waits for a later one.
        EnrolledDevice.await(() -> provisioning.contains(0));
        assertTrue(replayWaits.call());
        assertNull(report(id));

        // With the stand-in's key stored, the next fetch runs the job and reports it; its
        // successful PUT is no provisioning and does not replay the batch.
        keyManager.setServerPublicKey(server.serverPublicKey());
        keyManager.save();
        deviceManager.getJobs();
        assertReported(id);
        assertEquals(List.of(0), provisioning);
        assertTrue(replayWaits.call());
    }

    @Test
    public void unauthorizedPastTheGracePeriodDropsTheEnrolment() throws Exception {
        // A successful exchange clears the grace period's start: let enrolment's events go first.
        EnrolledDevice.await(() -> Event.restoreEvents(context, null, null, Event.Status.ALL).isEmpty());
        SecurePreferences.getInstance(context).openEditor().putString("start_date_for_unenrollment",
                DateUtils.formatSlashDateTime(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)))).commit();
        // The job fetch and the re-authentication it tries are both refused.
        server.failNext("GET /api/v1.1/devices/", 401, 1, null);
        server.failNext("authenticate", 401, 1, null);
        DeviceManager.getInstance(context).getJobs();

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        EnrolledDevice.await(() -> shadowOf(notifications).getNotification(5) != null);
        assertFalse(LighthouseUtils.isEnrolled(context));
        assertTrue(LighthouseUtils.getAuthToken(context).isEmpty());
    }
}
