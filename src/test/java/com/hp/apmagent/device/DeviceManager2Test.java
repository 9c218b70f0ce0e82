/*
 * Server commands that DeviceManager2 carries out (alert, location, app catalog, settings), each
 * handed to the stand-in and fetched by an enrolled device with an active device admin.
 */
package com.hp.apmagent.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;

import com.hp.apmagent.R;
import com.hp.apmagent.analytics.receiver.BatteryInfoReceiver;
import com.hp.apmagent.analytics.receiver.MemoryEventReceiver;
import com.hp.apmagent.analytics.scheduler.SyncSettings;
import com.hp.apmagent.model.DeviceAppItem;
import com.hp.apmagent.model.lpolicy.AppCatalogItem;
import com.hp.apmagent.testing.CommandDevice;
import com.hp.apmagent.testing.EnrolledDevice;
import com.hp.apmagent.testing.QueuedWork;
import com.hp.apmagent.testing.StandInServer;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.lhagent.data.security.SecurePreferences;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs with QueuedWork installed as a shadow, so alarms can be looked up by name and queued work
 * can be run on demand.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class DeviceManager2Test {

    private Context context;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Each test starts from an enrolled device with a running server that it hands command
        // jobs to.
        server = CommandDevice.start(context);
    }

    @After
    public void tearDown() throws Exception {
        EnrolledDevice.stop(context, server);
    }

    @Test
    public void alertSoundsOnTheAlarmStreamShowsItsNoticeAndStopsAfterItsDuration() throws Exception {
        // The host's part: the device's default alarm sound can be played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // A one-element array lets the create listener's lambda hand back the player the alert
        // makes.
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Volume starts at 2, so the test can see the alert raise it to the maximum and then put
        // it back.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // send returns the job ID and reply fetches the device's report for it, letting the test
        // check the sound while it still plays.
        long id = CommandDevice.send(context, server, "cmd-exec-alert",
                "{\"audible\":true,\"caption\":\"Lost phone\",\"message\":\"Please call 555\",\"sound_duration\":1}");
        JSONObject reply = CommandDevice.reply(server, id);

        // valid must be true and the state finished; the result's text is the assertion message,
        // so a failure shows it.
        assertTrue(reply.getBoolean("valid"));
        assertEquals(CommandDevice.result(reply).toString(), "finished", CommandDevice.state(reply));
        assertTrue(CommandDevice.result(reply).getBoolean("success"));
        ShadowMediaPlayer sound = shadowOf(player[0]);
        assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());
        assertEquals(AudioManager.STREAM_ALARM, sound.getTheAudioStreamType());
        // While sounding, the player loops on the alarm stream and the alarm volume is raised to
        // its maximum.
        assertTrue(player[0].isLooping());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // The alert's notice is posted under notification ID 3, with the caption as title and the
        // message as text.
        Notification notice = shadowOf(notifications).getNotification(3);
        assertEquals("Lost phone", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Please call 555", notice.extras.getString(Notification.EXTRA_TEXT));

        // sound_duration 1 ends the alert on its own: the notice is removed, the player reaches
        // END and the alarm volume returns to 2.
        EnrolledDevice.await(() -> shadowOf(notifications).getNotification(3) == null);
        assertEquals(ShadowMediaPlayer.State.END, sound.getState());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        // A silent alert shows its notice and plays nothing.
        assertEquals("finished", CommandDevice.state(CommandDevice.run(context, server, "cmd-exec-alert",
                "{\"audible\":false,\"caption\":\"Meeting\",\"message\":\"Room 4\",\"sound_duration\":1}")));
        assertEquals("Room 4", shadowOf(notifications).getNotification(3).extras.getString(Notification.EXTRA_TEXT));
        assertFalse(player[0].isPlaying());
    }

    @Test
    public void locationRepliesWithAFixOr264WhenOffOr265WhenNoFixCameBeforeTheTimeout() throws Exception {
        // Granted first, so all three location jobs below run with fine location permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        shadowOf(locations).setLocationEnabled(false);
        JSONObject off = CommandDevice.run(context, server, "cmd-get-device-location", "{}");
        // The error code sits in the result's error_description object.
        assertEquals(264, CommandDevice.result(off).getJSONObject("error_description").getInt("code"));

        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS is on but no fix is sent, so this job can only end by its timeout.
        long late = CommandDevice.send(context, server, "cmd-get-device-location", "{}");
        // The timeout alarm is armed asynchronously, so the test waits until the
        // locationUpdateCheck alarm appears before firing it.
        EnrolledDevice.await(() -> timeout(alarms) != null);
        shadowOf(Looper.getMainLooper()).idle();
        // The 30 s timeout: the alarm reaches LighthouseReceiver, which hands its action to the
        // manager service.
        shadowOf(alarms).fireAlarm(timeout(alarms));
        shadowOf(Looper.getMainLooper()).idle();
        // Runs the queued work the fired alarm handed on, which produces the failed reply read
        // next.
        QueuedWork.runAll();
        JSONObject timedOut = CommandDevice.reply(server, late);
        assertEquals("failed", CommandDevice.state(timedOut));
        assertEquals(265, CommandDevice.result(timedOut).getJSONObject("error_description").getInt("code"));

        long located = CommandDevice.send(context, server, "cmd-get-device-location", "{}");
        EnrolledDevice.await(() -> timeout(alarms) != null);
        shadowOf(Looper.getMainLooper()).idle();
        // A GPS fix delivered before the timeout; 47.5 and -122.25 are exact in binary, so the
        // comparisons below can use a zero tolerance.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.5);
        fix.setLongitude(-122.25);
        fix.setAccuracy(8f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject reply = CommandDevice.reply(server, located);
        assertTrue(reply.getBoolean("valid"));
        assertEquals("finished", CommandDevice.state(reply));
        JSONObject where = CommandDevice.result(reply);
        assertEquals(47.5, where.getDouble("latitude"), 0);
        assertEquals(-122.25, where.getDouble("longitude"), 0);
        // A fix also leaves no pending timeout alarm.
        assertNull(timeout(alarms));
    }

    @Test
    public void locationTrackingStoppedLeavesNoRepeatingAlarm() throws Exception {
        // Starting tracking arms an alarm found under the locationEventAction name, and stopping
        // must remove it.
        DeviceManager2.getInstance(context).startLocationTracking();
        assertNotNull(QueuedWork.alarm(context, "locationEventAction"));
        DeviceManager2.getInstance(context).stopLocationTracking();
        assertNull(QueuedWork.alarm(context, "locationEventAction"));
    }

    @Test
    public void appCatalogIsStoredWithEachAppsStatusAndTheReplyCarriesThem() throws Exception {
        // The host's part: two of the catalog's apps are installed, one older than the catalog's.
        install("com.example.mail", "3.0");
        // Installed versions: mail 3.0 is below the catalog's 3.1, notes 1.2 is above its 1.0, and
        // maps is absent.
        install("com.example.notes", "1.2");
        JSONObject reply = CommandDevice.run(context, server, "cmd-install-application-catalog", "{\"mode\":\"APPLY\",\"apps\":["
                + "{\"id\":\"com.example.maps\",\"version\":\"2.0\",\"title\":\"Maps\",\"type\":\"google-play\"},"
                + "{\"id\":\"com.example.mail\",\"version\":\"3.1\",\"title\":\"Mail\",\"type\":\"google-play\"},"
                + "{\"id\":\"com.example.notes\",\"version\":\"1.0\",\"title\":\"Notes\",\"type\":\"google-play\"}]}");

        assertTrue(reply.getBoolean("valid"));
        assertEquals("finished", CommandDevice.state(reply));
        JSONArray apps = new JSONObject(CommandDevice.result(reply).getString("parameters")).getJSONArray("apps");
        // Each expected entry is id, status and version: maps NOT_INSTALLED keeps the catalog's
        // 2.0, mail UPDATE_AVAILABLE reports the catalog's 3.1, and notes ALREADY_INSTALLED
        // reports the installed 1.2.
        String[] expected = {"com.example.maps NOT_INSTALLED 2.0", "com.example.mail UPDATE_AVAILABLE 3.1",
                "com.example.notes ALREADY_INSTALLED 1.2"};
        for (int i = 0; i < expected.length; i++) {
            JSONObject app = apps.getJSONObject(i);
            assertEquals(expected[i], app.getString("id") + " " + app.getString("status") + " " + app.getString("version"));
            // The stored AppCatalogItem must match the reply entry for entry, so the reply and the
            // local store agree.
            AppCatalogItem stored = AppCatalogItem.restore(context, app.getString("id"));
            assertEquals(expected[i], stored.mPackageName + " " + stored.mStatus + " " + stored.mAppVersion);
        }
        // The ready-to-install notice is posted under ID 6, its title formatted with a count of 2.
        Notification ready = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(6);
        assertEquals(context.getString(R.string.new_apps_ready_to_install_notification_title, 2),
                ready.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void settingsCommandsChangeTheStoredSettingsAndAlarmsAndUnknownOnesFailWith242() throws Exception {
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A stored app row, present so the test can see the config sync clear the table when
        // softwareInventory is turned off.
        DeviceAppItem app = new DeviceAppItem();
        app.packagename = "com.example.maps";
        app.insert(context);

        assertEquals("finished", CommandDevice.state(CommandDevice.run(context, server, "MPIPolicyOptions",
                "{\"submit_help_request\":true}")));
        assertTrue(preferences.getBoolean("submit_help_request", false));
        assertEquals("finished", CommandDevice.state(CommandDevice.run(context, server, "AnalyticsConfigurationPolicies",
                "{\"web_history\":false}")));
        // deviceHealth is turned on with 11.5 excluded, so battery sync is off while memory sync
        // stays on; softwareInventory and connectivityCellular are turned off.
        assertEquals("finished", CommandDevice.state(CommandDevice.run(context, server, "cmd-config-sync",
                "{\"deviceConfig\":[{\"configKey\":\"deviceHealth\",\"enabled\":true,\"disabledDataClasses\":[\"11.5\"]},"
                + "{\"configKey\":\"softwareInventory\",\"enabled\":false},"
                + "{\"configKey\":\"connectivityCellular\",\"enabled\":false}]}")));
        assertFalse(SyncSettings.isBatterySyncEnabled(context));
        assertTrue(SyncSettings.isMemorySyncEnabled(context));
        assertFalse(SyncSettings.isMobileAppSyncEnabled(context));
        assertFalse(SyncSettings.getNetworkChoice(context, "connectivityCellular"));
        // Alarms follow the same split: the memory receiver's alarm is armed and the battery
        // receiver's is not.
        assertTrue(armed(alarms, MemoryEventReceiver.class));
        assertFalse(armed(alarms, BatteryInfoReceiver.class));
        // Turning softwareInventory off empties the stored app rows, including the one inserted
        // above.
        assertTrue(DeviceAppItem.restoreAll(context).isEmpty());
        assertEquals("finished", CommandDevice.state(CommandDevice.run(context, server, "ChangeDeviceOwnership",
                "{\"byod\":true}")));
        assertTrue(preferences.getBoolean("byod_selection", false));

        // A command type the device does not handle is reported failed with code 242.
        JSONObject unknown = CommandDevice.run(context, server, "cmd-set-device-management-policy", "{}");
        assertEquals("failed", CommandDevice.state(unknown));
        assertEquals(242, CommandDevice.result(unknown).getJSONObject("error_description").getInt("code"));

        // byod_selection is put back to false, undoing the ownership command, before the global
        // policy is applied.
        preferences.openEditor().putBoolean("byod_selection", false).commit();
        assertEquals("finished", CommandDevice.state(CommandDevice.run(context, server, "change-global-policy",
                "{\"disable_location_tracking\":true}")));
        assertFalse(LighthouseUtils.isLocationTrackingEnabled(context));
        // With tracking turned off, a location job is refused as location being unavailable.
        JSONObject location = CommandDevice.run(context, server, "cmd-get-device-location", "{}");
        JSONObject error = CommandDevice.result(location).getJSONObject("error_description");
        assertEquals(context.getString(R.string.error_location_services_unavailable), error.getString("text"));
        // This is the same 265 code as the timeout case, with the location-unavailable string as
        // its text.
        assertEquals(265, error.getInt("code"));
    }

    /** Whether a repeating alarm to the receiver is armed. */
    private static boolean armed(AlarmManager alarms, Class<?> receiver) {
        // Walks every scheduled alarm and matches on the target component of its saved intent.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Alarms whose intent names no component are skipped, since the null check comes
            // before the class name is read.
            if (intent.getComponent() != null && receiver.getName().equals(intent.getComponent().getClassName())) return true;
        }
        return false;
    }

    private void install(String name, String version) {
        // Builds a package record with the given name and versionName, with an ApplicationInfo of
        // the same name, and registers it with the shadow package manager as installed.
        PackageInfo app = new PackageInfo();
        app.packageName = name;
        app.versionName = version;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = name;
        shadowOf(context.getPackageManager()).installPackage(app);
    }

    /** The location job's pending 30 s timeout alarm. */
    private static ShadowAlarmManager.ScheduledAlarm timeout(AlarmManager alarms) {
        // Matches by intent action rather than by component, returning the first
        // locationUpdateCheck alarm, or null when none is scheduled.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if ("locationUpdateCheck".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
        }
        return null;
    }
}
