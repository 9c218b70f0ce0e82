/*
 * Device events (J19) started from their own triggers on an enrolled device (the alarms the app
 * armed, fired through Robolectric's AlarmManager, and the broadcasts it listens to), through
 * NewLighthouseReceiver / LighthouseReceiver, the manager service, the event queue and the
 * senders, to the stand-in server; and the anti-theft entry (J22) that a network change starts.
 */
package com.hp.apmagent.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.hp.apmagent.LighthouseApplication;

import com.hp.apmagent.analytics.scheduler.SyncSettings;
import com.hp.apmagent.model.Event;
import com.hp.apmagent.model.lpolicy.AppCatalogItem;
import com.hp.apmagent.testing.EnrolledDevice;
import com.hp.apmagent.testing.QueuedWork;
import com.hp.apmagent.testing.StandInServer;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.lhagent.data.security.KeyManager;
import com.hp.lhagent.data.security.SecurePreferences;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class LighthouseManagerJobIntentServiceTest {

    /**
     * The Robolectric application of the current test, passed to every app and helper call.
     */
    private Context context;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // enrol returns the server it enrolled against, and tearDown must stop that same server.
        server = EnrolledDevice.enrol(context);
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, failed ones included, so an assertion error still stops the
        // server and the app's work.
        EnrolledDevice.stop(context, server);
    }

    private void fireAlarm(String action) throws Exception {
        // The action must match one the app armed an alarm with, such as updateEvent, jobPolling
        // or locationEventAction.
        QueuedWork.fireAlarm(context, action);
    }

    /** The events of this type that the server received, oldest first. */
    private ArrayList<JSONObject> events(String type) throws Exception {
        ArrayList<JSONObject> found = new ArrayList<JSONObject>();
        // Each entry of the server's events array nests its type under event, then event_payload,
        // then event_type.
        JSONArray events = server.received().getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject payload = events.getJSONObject(i).getJSONObject("event").getJSONObject("event_payload");
            if (type.equals(payload.getString("event_type"))) {
                found.add(events.getJSONObject(i));
            }
        }
        return found;
    }

    @Test
    public void heartbeatAlarmSendsASignedEventAndARefusedOneGoesAgain() throws Exception {
        // Enrolment's own events are sent first, so the single refusal armed next lands on the
        // heartbeat's send.
        EnrolledDevice.awaitEventsTried(context);
        server.failNext("/events", 500, 1, null);

        fireAlarm("updateEvent");

        // The refused heartbeat stays in local storage under trigger_heartbeat with status FAILED;
        // the test waits on that because the server has nothing to show.
        EnrolledDevice.await(() -> !Event.restoreEvents(context, "trigger_heartbeat", null, Event.Status.FAILED).isEmpty());
        assertTrue(events("DeviceChangedEvent").isEmpty());
        // Half a minute later the job polling alarm's sweep returns it to the queue.
        Event failed = Event.restoreEvents(context, "trigger_heartbeat", null, Event.Status.FAILED).get(0);
        // 31000 ms puts the event one second past that half minute, and updateEvent stores the new
        // time; without the store, the sweep reads the real time and leaves the event where it is.
        failed.setEventTimeStamp(String.valueOf(System.currentTimeMillis() - 31000));
        failed.updateEvent(context);
        fireAlarm("jobPolling");

        EnrolledDevice.await(() -> events("DeviceChangedEvent").size() == 1);
        assertTrue(events("DeviceChangedEvent").get(0).getBoolean("valid"));
    }

    @Test
    public void eventsWaitOnANetworkTheStoredChoicesRefuse() throws Exception {
        EnrolledDevice.awaitEventsTried(context);
        // With both stored choices off, neither Wi-Fi nor cellular may carry events.
        SyncSettings.setNetworkChoice(context, "connectivityWifi", false);
        SyncSettings.setNetworkChoice(context, "connectivityCellular", false);

        fireAlarm("updateEvent");

        // Status ALL finds nothing, so the heartbeat is not even stored for later: it is neither
        // sent nor queued.
        assertTrue(Event.restoreEvents(context, "trigger_heartbeat", null, Event.Status.ALL).isEmpty());
        assertTrue(events("DeviceChangedEvent").isEmpty());
    }

    @Test
    public void dataSaverLetsEventsGoOnAnUnmeteredWifi() throws Exception {
        EnrolledDevice.awaitEventsTried(context);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is reported as a connected Wi-Fi network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The Wi-Fi transport is attached to the active network, so a capability check on that
        // network sees Wi-Fi.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        // Turns Data Saver on; the event must still reach the server.
        shadowOf(connectivity).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);

        fireAlarm("updateEvent");

        EnrolledDevice.await(() -> events("DeviceChangedEvent").size() == 1);
    }

    /** Location on, tracking on and the permission granted, as the location alarm needs them. */
    private LocationManager locationOn() {
        // The permission is granted on the application itself, which is the context the app
        // checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Both the location switch and the GPS provider are turned on; the alarm's path needs each
        // of them.
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return locations;
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Stamps the fix with the current clock rather than leaving its time at zero.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private JSONObject payload(JSONObject received) throws Exception {
        // The payload field is itself a JSON string, so it is parsed a second time.
        return new JSONObject(received.getJSONObject("event").getJSONObject("event_payload").getString("payload"));
    }

    @Test
    public void locationAlarmAsksForAFixAndSendsIt() throws Exception {
        LocationManager locations = locationOn();

        fireAlarm("locationEventAction");
        // simulateLocation only reaches a registered request, so the test waits until the alarm's
        // request appears as a pending intent.
        EnrolledDevice.await(() -> !shadowOf(locations).getLocationUpdatePendingIntents().isEmpty());
        shadowOf(locations).simulateLocation(fix(48.137, 11.575));
        // Idling the main looper delivers the fix to the receiver, and runAll then runs the work
        // that receiver queued.
        shadowOf(Looper.getMainLooper()).idle();
        QueuedWork.runAll();

        EnrolledDevice.await(() -> events("UpdateDeviceLocation").size() == 1);
        JSONObject location = payload(events("UpdateDeviceLocation").get(0));
        // Coordinates pass through JSON unchanged, so a tolerance of 1e-9 is only a float
        // comparison.
        assertEquals(48.137, location.getDouble("latitude"), 1e-9);
        assertEquals(11.575, location.getDouble("longitude"), 1e-9);
    }

    @Test
    public void locationWithoutAFixInTimeSendsTheLastKnownOne() throws Exception {
        LocationManager locations = locationOn();
        fireAlarm("locationEventAction");
        // Waits until the app has armed its timeout alarm, because there is nothing to fire before
        // then.
        EnrolledDevice.await(() -> QueuedWork.alarm(context, "locationRequestTimedOutInEvent") != null);
        // The last known fix is set only now, after the request was made, so the only way the app
        // can get it is through the timeout path.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(52.52, 13.405));

        fireAlarm("locationRequestTimedOutInEvent");

        EnrolledDevice.await(() -> events("UpdateDeviceLocation").size() == 1);
        assertEquals(52.52, payload(events("UpdateDeviceLocation").get(0)).getDouble("latitude"), 1e-9);
        // After the timeout, the app's location update request is gone.
        assertTrue(shadowOf(locations).getLocationUpdatePendingIntents().isEmpty());
    }

    @Test
    public void managedConfigurationSendsTheDeviceHierarchyLocation() throws Exception {
        Bundle restrictions = new Bundle();
        restrictions.putString("DeviceHierarchyLocation", "Campus A/Building 4");
        // The managed configuration the app reads carries only the DeviceHierarchyLocation key.
        shadowOf((RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(restrictions);

        context.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();

        EnrolledDevice.await(() -> events("DeviceHierarchyLocationUpdated").size() == 1);
        assertEquals("Campus A/Building 4", payload(events("DeviceHierarchyLocationUpdated").get(0))
                .getString("DeviceHierarchyLocation"));
        // Besides sending the event, the app caches the value in SecurePreferences under
        // device_hierarchy_location_cached.
        assertEquals("Campus A/Building 4", SecurePreferences.getInstance(context)
                .getString("device_hierarchy_location_cached", null));
    }

    @Test
    public void dailyInventoryAlarmAnnouncesANewAppAndItsUpdate() throws Exception {
        EnrolledDevice.awaitEventsTried(context);
        // Enrolment may already have announced an inventory, so later counts are measured against
        // this number.
        int before = events("announce-inventory-changed").size();
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        // No version name, as some apps have.
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        // The package gets an APK path and a package name, but no version name.
        notes.applicationInfo.sourceDir = "/data/app/com.example.notes-1/base.apk";
        shadowOf(context.getPackageManager()).installPackage(notes);

        fireAlarm("updateSoftwareInventoryEvent");

        // The announcement added by the alarm sits at index before, because events() keeps the
        // order in which the server received them.
        EnrolledDevice.await(() -> events("announce-inventory-changed").size() == before + 1);
        String inventory = events("announce-inventory-changed").get(before).getJSONObject("event")
                .getJSONObject("event_payload").getString("payload");
        // The inventory text is the failure message, so a failing run shows what was sent.
        assertTrue(inventory, inventory.contains("com.example.notes"));

        // An update gives the app a new version code, still with no version name, once the first
        // announcement is done: none is queued while another is in progress.
        EnrolledDevice.awaitEventsTried(context);
        // A PackageInfo's versionCode starts at 0; reinstalling the same object with 2 stands for
        // the update.
        notes.versionCode = 2;
        shadowOf(context.getPackageManager()).installPackage(notes);
        fireAlarm("updateSoftwareInventoryEvent");
        EnrolledDevice.await(() -> events("announce-inventory-changed").size() == before + 2);
    }

    /** The catalog job listed the agent itself; then the agent was updated. */
    private void agentListedInTheCatalogThenUpdated() {
        AppCatalogItem agent = new AppCatalogItem();
        agent.mPackageName = context.getPackageName();
        agent.mAppTitle = "Agent";
        // Stores the agent's own package as an item in the catalog.
        agent.insertOrUpdateSetting(context);
        // Changes the installed version name in place through the shadow package manager; no new
        // package is installed.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "9.9";
    }

    @Test
    public void agentUpdateNoticedOnHeartbeatSendsItsCatalogStatus() throws Exception {
        EnrolledDevice.awaitEventsTried(context);
        agentListedInTheCatalogThenUpdated();

        fireAlarm("updateEvent");

        EnrolledDevice.await(() -> events("apps-status").size() == 1);
        String status = events("apps-status").get(0).getJSONObject("event").getJSONObject("event_payload").getString("payload");
        // The status sent must carry the new version name, 9.9.
        assertTrue(status, status.contains("9.9"));
        // After the status is sent, the single catalog item is flagged SYNCED.
        EnrolledDevice.await(() -> AppCatalogItem.restoreAllByFlag(context, AppCatalogItem.Flags.SYNCED).size() == 1);
    }

    @Test
    public void agentUpdateNoticedOnPollingWithoutAWrappedBroadcastSendsItsCatalogStatus() throws Exception {
        EnrolledDevice.awaitEventsTried(context);
        agentListedInTheCatalogThenUpdated();

        // A bare jobPolling intent is queued directly on the service, skipping the alarm's
        // broadcast; runAll runs it.
        LighthouseManagerJobIntentService.enqueueWork(context, new Intent("jobPolling"));
        QueuedWork.runAll();

        EnrolledDevice.await(() -> events("apps-status").size() == 1);
    }

    @Test
    public void policyCheckAlarmNotifiesAnInsufficientPassword() throws Exception {
        DevicePolicyManager policies = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The app's admin receiver is made active, so the policy check runs against an active
        // admin.
        shadowOf(policies).setActiveAdmin(LighthouseApplication.receiverComponent);
        shadowOf(policies).setActivePasswordSufficient(false);

        fireAlarm("periodicPolicyCheck");

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The insufficient password produces the notification with id 8, and no notification is
        // posted under id 9.
        EnrolledDevice.await(() -> shadowOf(notifications).getNotification(8) != null);
        assertNull(shadowOf(notifications).getNotification(9));
    }

    @Test
    public void networkChangeOnADeviceNotEnrolledButKnownToTheServerEntersAntiTheftMode() throws Exception {
        // The host's part: the device's /persist partition, which keeps the agent's keys across a
        // reset of its data (the sessions and CI here run as root).
        File persist = new File("/persist/a4b/");
        // Recorded before mkdirs, so the finally block removes the directory only when this test
        // created it.
        boolean madeHere = !persist.isDirectory();
        assertTrue(persist.isDirectory() || persist.mkdirs());
        try {
            // The partition holds the device's keys and the server key; the agent's own data is gone.
            KeyManager.getInstance(context).setServerPublicKey(server.serverPublicKey());
            KeyManager.getInstance(context).save();
            // backup() writes the key store into the persist directory, which is why that
            // directory has to exist first.
            KeyManager.getInstance(context).backup();
            // The backed-up key store must not be readable by other users.
            assertFalse(Files.getPosixFilePermissions(new File(persist, "hp_keystore.keystore").toPath())
                    .contains(PosixFilePermission.OTHERS_READ));
            EnrolledDevice.awaitEventsTried(context);
            LighthouseUtils.resetDeviceState(context);
            // Counts the authentications made so far; the index checked below is then the first
            // one the network change causes.
            int authentications = server.received().getJSONArray("authentications").length();

            // A connectivity broadcast runs the receiver; idling the looper and runAll carry the
            // work through to the service.
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            QueuedWork.runAll();

            EnrolledDevice.await(() -> LighthouseUtils.isAntiTheftModeOn(context));
            // Once anti-theft mode is on, the check is switched off and the device still counts as
            // not enrolled.
            assertFalse(LighthouseUtils.shouldCheckForAntiTheft(context));
            assertFalse(LighthouseUtils.isEnrolled(context));
            assertTrue(server.received().getJSONArray("authentications").getJSONObject(authentications).getBoolean("valid"));
            EnrolledDevice.await(() -> events("DeviceChangedEvent").size() == 1);
            // The device's changed event tells the server that anti-theft mode is active.
            assertTrue(payload(events("DeviceChangedEvent").get(0)).getBoolean("atactive"));
        } finally {
            // Clears the files in the persist directory even when an assertion failed.
            for (File file : persist.listFiles()) {
                file.delete();
            }
            if (madeHere) {
                persist.delete();
                // File.delete removes only empty directories, so the parent goes only if nothing
                // else is left in it.
                persist.getParentFile().delete();
            }
        }
    }
}
