/*
 * Device admin callbacks and unenrolment (J21): the admin broadcasts the system sends to
 * AgentDeviceAdminReceiver, the unenrol state in the server's authenticate reply, and the grace
 * period that repeated unauthorized replies start, on a device enrolled with the stand-in server.
 */
package com.hp.apmagent.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.hp.apmagent.LighthouseApplication;
import com.hp.apmagent.activity.ChangePasswordActivity;
import com.hp.apmagent.jobs.DeviceManager;
import com.hp.apmagent.testing.EnrolledDevice;
import com.hp.apmagent.testing.StandInServer;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.apmagent.utils.NotificationHelper;
import com.hp.lhagent.data.security.KeyManager;
import com.hp.lhagent.data.security.SecurePreferences;
import com.hp.util.DateUtils;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgentDeviceAdminReceiverTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // enrol returns the server, which the tests use to read the requests it received and to
        // script refused replies.
        server = EnrolledDevice.enrol(context);
    }

    @After
    public void tearDown() throws Exception {
        EnrolledDevice.stop(context, server);
    }

    /** The broadcast the system sends the app's device admin receiver. */
    private void admin(String action) {
        // setComponent sends the broadcast straight to the admin receiver, and idling the main
        // looper runs it before the caller checks any state.
        context.sendBroadcast(new Intent(action).setComponent(LighthouseApplication.receiverComponent));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private SecurePreferences prefs() {
        return SecurePreferences.getInstance(context);
    }

    @Test
    public void adminDisabledOnAnEnrolledDeviceUnenrolsItAndClearsItsState() throws Exception {
        // The device id is read before the admin is disabled, because unenrolment clears local
        // state; it is then matched against the id in the server's unenrol request.
        String deviceId = KeyManager.getInstance(context).getDeviceId();
        // A notification is shown first, so the empty check at the end shows that unenrolment
        // removed it.
        NotificationHelper.getInstance(context).showPasswordExpiringNotification();

        admin(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED);

        // Both the server's unenrol record and the local enrolment flag are awaited together,
        // since they may change at different moments.
        EnrolledDevice.await(() -> server.received().getJSONArray("unenrolls").length() == 1
                && !LighthouseUtils.isEnrolled(context));
        assertEquals(deviceId, server.received().getJSONArray("unenrolls").getJSONObject(0)
                .getJSONObject("device").getString("device_id"));
        assertEquals("", LighthouseUtils.getAuthToken(context));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void passwordChangedAfterAnAdminLockReportsTheDeviceUnlocked() throws Exception {
        // Seeds an admin lock and an expireState of 1, which the password change is expected to
        // reset.
        prefs().openEditor().putBoolean("locked_by_admin", true).putInt("expireState", 1).commit();
        NotificationHelper.getInstance(context).showDeviceLockedNotification();
        NotificationHelper.getInstance(context).showPasswordExpiringUnlockNotification();

        admin(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED);

        // The default of true means that a missing key would also fail, so the flag has to be
        // stored as false.
        assertFalse(prefs().getBoolean("locked_by_admin", true));
        assertEquals(-1, prefs().getInt("expireState", 0));
        // Both notifications shown above must be gone after the password change, checked by id.
        assertNull(shadowOf(notifications()).getNotification(7));
        assertNull(shadowOf(notifications()).getNotification(8));
        // Finds the first DeviceAdminLockStateEvent the server received and passes only if its
        // valid flag is true; until one arrives, await keeps polling.
        EnrolledDevice.await(() -> {
            JSONArray events = server.received().getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                if ("DeviceAdminLockStateEvent".equals(events.getJSONObject(i).getJSONObject("event")
                        .getJSONObject("event_payload").getString("event_type"))) {
                    return events.getJSONObject(i).getBoolean("valid");
                }
            }
            return false;
        });
    }

    @Test
    public void passwordExpiringWarnsAndAnExpiredOneAsksForANewPassword() throws Exception {
        DevicePolicyManager policies = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The receiver is made an active admin with an expiry two days ahead, so the first
        // broadcast is the warning case.
        shadowOf(policies).setActiveAdmin(LighthouseApplication.receiverComponent);
        shadowOf(policies).setPasswordExpiration(LighthouseApplication.receiverComponent,
                System.currentTimeMillis() + TimeUnit.DAYS.toMillis(2));

        admin(DeviceAdminReceiver.ACTION_PASSWORD_EXPIRING);

        assertNotNull(shadowOf(notifications()).getNotification(1));
        // The default of -1 means a missing value would fail; the warning case stores 0 and starts
        // no activity.
        assertEquals(0, prefs().getInt("expireState", -1));
        assertNull(shadowOf(context).getNextStartedActivity());

        // Moving the expiry one second into the past turns the same broadcast into the expired
        // case.
        shadowOf(policies).setPasswordExpiration(LighthouseApplication.receiverComponent, System.currentTimeMillis() - 1000);
        admin(DeviceAdminReceiver.ACTION_PASSWORD_EXPIRING);

        assertNotNull(shadowOf(notifications()).getNotification(2));
        assertEquals(1, prefs().getInt("expireState", -1));
        // Only the expired case starts ChangePasswordActivity; the null check above covered the
        // warning case.
        assertEquals(ChangePasswordActivity.class.getName(),
                shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unenrolStateInTheAuthenticateReplyUnenrolsTheDevice() throws Exception {
        server.setState(KeyManager.getInstance(context).getDeviceId(), "UNENROLL_IN_PROGRESS");
        // The job fetch is refused once, so the device authenticates again.
        server.failNext("/jobs", 401, 1, null);

        // The refused job fetch makes the device authenticate again, and that reply carries the
        // unenrol state.
        DeviceManager.getInstance(context).getJobs();

        EnrolledDevice.await(() -> server.received().getJSONArray("unenrolls").length() == 1
                && !LighthouseUtils.isEnrolled(context));
        // Registration is undone as well as enrolment, and the auth token is left empty.
        assertFalse(LighthouseUtils.isRegistrationDone(context));
        assertEquals("", LighthouseUtils.getAuthToken(context));
    }

    /** Past the grace period the device is dropped: see JobRoundTripTest. */
    @Test
    public void firstUnauthorizedRepliesStartTheGracePeriodAndKeepTheDevice() throws Exception {
        // No event reply comes in between to end the grace period.
        EnrolledDevice.awaitEventsTried(context);
        // The job fetch and the re-authentication it tries are both refused.
        server.failNext("/jobs", 401, 1, null);
        // With the re-authentication refused too, the device cannot recover a token, which is what
        // starts the grace period.
        server.failNext("/authenticate", 401, 1, null);

        DeviceManager.getInstance(context).getJobs();

        // Waits until the grace-period start date has been written, then parses it with the app's
        // slash date format.
        EnrolledDevice.await(() -> !prefs().getString("start_date_for_unenrollment", "").isEmpty());
        long started = DateUtils.parseSlashDateTime(prefs().getString("start_date_for_unenrollment", "")).getTime();
        // The two-minute window allows for the stored format's precision and for the time the test
        // takes.
        assertTrue(Math.abs(System.currentTimeMillis() - started) < TimeUnit.MINUTES.toMillis(2));
        assertTrue(LighthouseUtils.isEnrolled(context));
        // During the grace period the device stays enrolled and notification 5 is not shown.
        assertNull(shadowOf(notifications()).getNotification(5));
    }
}
