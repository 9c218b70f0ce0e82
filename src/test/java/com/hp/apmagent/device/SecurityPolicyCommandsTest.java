/*
 * Server commands that act through the device admin (lock, wipe, password, security and camera
 * policy), each handed to the stand-in and fetched by an enrolled device; a password change the
 * platform refuses is reported failed.
 */
package com.hp.apmagent.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.hp.apmagent.LighthouseApplication;
import com.hp.apmagent.R;
import com.hp.apmagent.activity.ChangePasswordActivity;
import com.hp.apmagent.model.Job;
import com.hp.apmagent.service.LockOverlayService;
import com.hp.apmagent.testing.CommandDevice;
import com.hp.apmagent.testing.EnrolledDevice;
import com.hp.apmagent.testing.QueuedWork;
import com.hp.apmagent.testing.StandInServer;
import com.hp.lhagent.data.security.SecurePreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/**
 * QueuedWork is installed as a shadow for every test here; the tests call runAll or fireAlarm on
 * it to run the work that receivers and alarms queue. setUp starts an enrolled device through
 * CommandDevice.start, and each test hands one or more commands to the server and checks the reply
 * together with the DevicePolicyManager shadow, preferences, notifications and started components.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class SecurityPolicyCommandsTest {

    private Application context;
    private StandInServer server;
    /**
     * DevicePolicyManager from the application context; its Robolectric shadow records passwords,
     * wipes and policies for the asserts.
     */
    private DevicePolicyManager policies;
    /**
     * LighthouseApplication.receiverComponent, the admin component under which every policy is
     * read back.
     */
    private ComponentName admin;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // CommandDevice.start returns the server, and tearDown stops it through
        // EnrolledDevice.stop.
        server = CommandDevice.start(context);
        policies = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = LighthouseApplication.receiverComponent;
    }

    @After
    public void tearDown() throws Exception {
        EnrolledDevice.stop(context, server);
    }

    private static int errorCode(JSONObject reply) throws Exception {
        // Reads result.error_description.code; org.json's getJSONObject throws when the block is
        // absent, so using this on a successful reply fails the test.
        return CommandDevice.result(reply).getJSONObject("error_description").getInt("code");
    }

    @Test
    public void lockWithAPinResetsItLocksAndCoversTheScreenWithoutOneTheUsersPinStays() throws Exception {
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        // CommandDevice.run hands the command to the server, lets the device fetch and run it, and
        // returns the device's reply.
        JSONObject reply = CommandDevice.run(context, server, "cmd-exec-lock",
                "{\"new-pin\":\"4826\",\"notification\":{\"caption\":\"Locked\",\"text\":\"Call IT on 555\"}}");

        assertTrue(reply.getBoolean("valid"));
        assertEquals("finished", CommandDevice.state(reply));
        // Because a new-pin was given, the result's parameters report pin "admin-pin".
        assertEquals("admin-pin", new JSONObject(CommandDevice.result(reply).getString("parameters")).getString("pin"));
        assertEquals("4826", shadowOf(policies).getLastSetPassword());
        assertTrue(keyguard.isKeyguardLocked());
        assertTrue(preferences.getBoolean("locked_by_admin", false));
        assertFalse(preferences.getBoolean("locked_by_userpin", true));
        assertEquals("Call IT on 555", preferences.getString("locked_by_admin_message", null));
        // Notification 7 is the one the test expects after the lock; its title is
        // device_locked_title.
        Notification locked = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(7);
        assertEquals(context.getString(R.string.device_locked_title), locked.extras.getString(Notification.EXTRA_TITLE));
        // The screen turns on: the lock command's receiver hands it to the manager service, which
        // covers the screen.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Idling the main looper delivers the screen-on broadcast; runAll then runs the work its
        // receiver queued, and only after both steps is the overlay service started.
        shadowOf(Looper.getMainLooper()).idle();
        QueuedWork.runAll();
        assertEquals(LockOverlayService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());

        // The user unlocks; the next lock keeps the user's own PIN.
        shadowOf(keyguard).setKeyguardLocked(false);
        // An empty parameter object with the keyguard unlocked: the reply reports "user-pin", the
        // last set password stays the earlier one, and the two lock flags swap.
        JSONObject userPin = CommandDevice.run(context, server, "cmd-exec-lock", "{}");
        assertEquals("user-pin", new JSONObject(CommandDevice.result(userPin).getString("parameters")).getString("pin"));
        assertEquals("4826", shadowOf(policies).getLastSetPassword());
        assertTrue(keyguard.isKeyguardLocked());
        assertTrue(preferences.getBoolean("locked_by_userpin", false));
        assertFalse(preferences.getBoolean("locked_by_admin", true));
    }

    @Test
    public void wipeIsReportedAndAcknowledgedBeforeTheDataIsWiped() throws Exception {
        // The reply is checked first; the wipe itself is awaited afterwards, because it comes
        // later than the report.
        JSONObject reply = CommandDevice.run(context, server, "cmd-exec-sanitize", "{\"method\":\"default\"}");

        assertTrue(reply.getBoolean("valid"));
        assertEquals("finished", CommandDevice.state(reply));
        EnrolledDevice.await(() -> shadowOf(policies).getWipeCalledTimes() == 1);
        // The sanitize job's row is still stored and is in the "acknowledged" processing state.
        assertEquals("acknowledged", Job.restoreJobsWithJobType(context, "cmd-exec-sanitize").get(0).getProcessingState());
    }

    @Test
    public void changePasswordResetsTheGivenOneOrOpensTheChangeScreen() throws Exception {
        JSONObject reply = CommandDevice.run(context, server, "cmd-exec-change-password", "{\"password\":\"Secret42\"}");
        assertEquals("finished", CommandDevice.state(reply));
        assertEquals("Secret42", shadowOf(policies).getLastSetPassword());

        // Uses send rather than run: with no password given the device opens
        // ChangePasswordActivity, so the test waits for that start instead of for a reply.
        CommandDevice.send(context, server, "cmd-exec-change-password", "{}");
        EnrolledDevice.await(() -> shadowOf(context).peekNextStartedActivity() != null);
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), started.getComponent().getClassName());
        // Opening the screen does not reset anything; the last set password is still the one from
        // the first command.
        assertEquals("Secret42", shadowOf(policies).getLastSetPassword());
    }

    /** The platform from Android 7: a device admin may not change a password the user already set. */
    @Implements(DevicePolicyManager.class)
    public static class PasswordAlreadySet extends ShadowDevicePolicyManager {
        @Implementation
        @Override
        protected boolean resetPassword(String password, int flags) {
            // Every resetPassword call throws, so any password change under this shadow is
            // refused.
            throw new SecurityException("Admin cannot change current password");
        }
    }

    @Test
    @Config(shadows = {QueuedWork.class, PasswordAlreadySet.class})
    public void changePasswordThePlatformRefusesIsReportedFailed() throws Exception {
        JSONObject reply = CommandDevice.run(context, server, "cmd-exec-change-password", "{\"password\":\"Secret42\"}");
        assertEquals("failed", CommandDevice.state(reply));
        // The refused reset turns into a "failed" job whose error code is 235.
        assertEquals(235, errorCode(reply));
    }

    @Test
    public void securityAndCameraPoliciesLandInTheDevicePolicyManagerAndArmThePolicyTimer() throws Exception {
        // The host's part: this device can encrypt its storage.
        shadowOf(policies).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE);
        JSONObject reply = CommandDevice.run(context, server, "cmd-set-security-policy", "{"
                + "\"password-policy\":{\"required\":true,\"min-length\":6,\"min-letters\":1,\"min-numbers\":1,"
                + "\"min-symbols\":0,\"max-age\":30,\"reuse-limit\":3},"
                + "\"lock-policy\":{\"erase-after-bad-unlocks\":10,\"lock-timeout\":5},"
                + "\"encrypt\":{\"required\":true},\"device-policy\":{\"disable-camera-access\":true}}");

        assertTrue(reply.getBoolean("valid"));
        assertEquals("finished", CommandDevice.state(reply));
        // The result echoes the parameters it applied; min-length 6 is read back as an example.
        assertEquals(6, new JSONObject(CommandDevice.result(reply).getString("parameters"))
                .getJSONObject("password-policy").getInt("min-length"));
        // With min-letters 1 and min-numbers 1 in the policy, the quality is expected to be
        // alphanumeric.
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC, policies.getPasswordQuality(admin));
        assertEquals(6, policies.getPasswordMinimumLength(admin));
        assertEquals(1, policies.getPasswordMinimumNumeric(admin));
        // max-age is given in days: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms.
        assertEquals(30L * 24 * 60 * 60 * 1000, policies.getPasswordExpirationTimeout(admin));
        assertEquals(3, policies.getPasswordHistoryLength(admin));
        assertEquals(10, policies.getMaximumFailedPasswordsForWipe(admin));
        // lock-timeout is given in minutes: 5 × 60 × 1000 = 300,000 ms.
        assertEquals(5 * 60 * 1000L, policies.getMaximumTimeToLock(admin));
        assertTrue(policies.getStorageEncryption(admin));
        assertTrue(policies.getCameraDisabled(admin));
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        boolean timer = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // The |= keeps the flag set once any scheduled alarm's intent has the
            // periodicPolicyCheck action.
            timer |= "periodicPolicyCheck".equals(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        assertTrue(timer);
        // Storage is not yet encrypted: the policy-violation notice says so.
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 9 is the policy-violation notice the test expects while storage is not yet
        // encrypted.
        assertNotNull(shadowOf(notifications).getNotification(9));
        // Then it is, per user as newer devices report it: the next policy check drops the notice.
        shadowOf(policies).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER);
        QueuedWork.fireAlarm(context, "periodicPolicyCheck");
        // Waits until the queued events have been tried, so the check has run before the notice is
        // read.
        EnrolledDevice.awaitEventsTried(context);
        assertNull(shadowOf(notifications).getNotification(9));

        JSONObject camera = CommandDevice.run(context, server, "cmd-set-camera-policy", "{\"state\":false}");
        assertEquals("finished", CommandDevice.state(camera));
        // state false leaves the camera no longer disabled for this admin.
        assertFalse(policies.getCameraDisabled(admin));
    }

    @Test
    public void commandsFailWithTheirCodesWhileTheDeviceAdminIsInactive() throws Exception {
        // Removing the admin before any command makes every command below fail.
        policies.removeActiveAdmin(admin);

        // The lock, sanitize and alert commands share code 232; the camera policy gives 236 and
        // the security policy 206.
        assertEquals(232, errorCode(CommandDevice.run(context, server, "cmd-exec-lock", "{\"new-pin\":\"4826\"}")));
        assertEquals(232, errorCode(CommandDevice.run(context, server, "cmd-exec-sanitize", "{}")));
        assertEquals(232, errorCode(CommandDevice.run(context, server, "cmd-exec-alert", "{\"message\":\"hi\"}")));
        assertEquals(236, errorCode(CommandDevice.run(context, server, "cmd-set-camera-policy", "{\"state\":true}")));
        assertEquals(206, errorCode(CommandDevice.run(context, server, "cmd-set-security-policy", "{\"encrypt\":{}}")));
        assertEquals(0, shadowOf(policies).getWipeCalledTimes());
        // A null admin makes DevicePolicyManager answer across all active admins, so nothing
        // disabled the camera.
        assertFalse(policies.getCameraDisabled(null));
    }
}
