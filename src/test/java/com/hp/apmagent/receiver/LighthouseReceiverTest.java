/*
 * System broadcasts (J24) as the manifest's receivers take them: boot re-arms the alarms and
 * restores the admin's lock, package changes update the inventory and the catalog and reach the
 * server as events, and a Bluetooth name change updates the device name.
 */
package com.hp.apmagent.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.hp.apmagent.model.DeviceAppItem;
import com.hp.apmagent.model.SoftwareInventoryItem;
import com.hp.apmagent.model.lpolicy.AppCatalogItem;
import com.hp.apmagent.service.LockOverlayService;
import com.hp.apmagent.testing.AppState;
import com.hp.apmagent.testing.EnrolledDevice;
import com.hp.apmagent.testing.QueuedWork;
import com.hp.apmagent.testing.StandInServer;
import com.hp.lhagent.data.security.SecurePreferences;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The QueuedWork shadow holds the work that receivers queue, so broadcast() can run it before the
 * assertions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class LighthouseReceiverTest {

    /**
     * This package is the one installed, broadcast about, and added to the app catalog.
     */
    private static final String PACKAGE = "com.example.maps";

    private Application application;
    private StandInServer server;

    @After
    public void tearDown() throws Exception {
        // Only the tests that enrol start a server; the boot tests restart the app without one.
        if (server != null) {
            EnrolledDevice.stop(application, server);
        }
    }

    /** Sends a system broadcast and runs the work the app's receivers queue for it. */
    private void broadcast(Intent intent) throws Exception {
        // Sends the broadcast, idles the main looper so the receivers run, then runs the work they
        // queued, in that order.
        application.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        QueuedWork.runAll();
    }

    /** The action, or else the receiver, of each alarm armed. */
    private Set<String> alarms() {
        // An alarm whose intent has no action is keyed by its target's short class name, so action
        // alarms and receiver alarms fit in one set.
        Set<String> alarms = new HashSet<String>();
        for (ShadowAlarmManager.ScheduledAlarm alarm :
                shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // getShortClassName gives names relative to the app's package, starting with a dot,
            // which is the form the boot test lists.
            alarms.add(intent.getAction() != null ? intent.getAction() : intent.getComponent().getShortClassName());
        }
        return alarms;
    }

    private void enrolledAndLocked(boolean enrolled) {
        // Both flags go in one commit; the admin lock is always set, and only enrolment varies
        // between the two boot tests.
        SecurePreferences.getInstance(application).openEditor().putBoolean("is_enrolled", enrolled)
                .putBoolean("locked_by_admin", true).commit();
    }

    @Test
    public void bootOfAnEnrolledLockedDeviceRearmsTheAlarmsAndRestoresTheLock() throws Exception {
        application = AppState.restart();
        enrolledAndLocked(true);

        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        Set<String> alarms = alarms();
        // Every listed alarm must be armed, whether it is known by its action or by its receiver's
        // short class name.
        for (String alarm : new String[] {"updateEvent", "jobPolling", "locationEventAction", "periodicPolicyCheck",
                ".analytics.receiver.BatteryInfoReceiver", ".analytics.receiver.MemoryEventReceiver",
                ".analytics.receiver.NetworkStatisticsReceiver", ".analytics.receiver.StorageInfoReceiver",
                ".receiver.TMAppUtilizationReceiver"}) {
            // The message includes the whole set of armed alarms, so a failure shows what was
            // armed instead.
            assertTrue(alarm + " in " + alarms, alarms.contains(alarm));
        }
        // The first service started after boot has to be the lock overlay, which is how the
        // admin's lock comes back.
        assertEquals(LockOverlayService.class.getName(),
                shadowOf(application).getNextStartedService().getComponent().getClassName());
        assertNotNull(shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(7));
        // A receiver for USER_PRESENT is expected here; the not-enrolled test asserts there is
        // none.
        assertTrue(shadowOf(application).hasReceiverForIntent(new Intent(Intent.ACTION_USER_PRESENT)));
    }

    @Test
    public void bootOfADeviceNotEnrolledLeavesTheAgentAlone() throws Exception {
        application = AppState.restart();
        enrolledAndLocked(false);

        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        // updateEvent stands in for the whole alarm set; a boot without enrolment must not arm it.
        assertFalse(alarms().contains("updateEvent"));
        assertNull(shadowOf(application).getNextStartedService());
        assertFalse(shadowOf(application).hasReceiverForIntent(new Intent(Intent.ACTION_USER_PRESENT)));
    }

    private void install(String version) {
        // The label and source directory are set as well as the name and version, so the app has
        // an installed package to read.
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.nonLocalizedLabel = "Maps";
        info.applicationInfo.sourceDir = "/data/app/" + PACKAGE + "-1/base.apk";
        shadowOf(application.getPackageManager()).installPackage(info);
    }

    /**
     * Robolectric registers the manifest's receivers with their actions but not their data
     * schemes, so a package broadcast, whose data is package:name, goes to the receiver by name.
     * It comes once the events queued before it have been tried: the app queues no inventory
     * announcement while an earlier one is in progress, and that one may have been read already.
     */
    private void packageBroadcast(String action) throws Exception {
        // Waits for the events already queued to be tried, so the inventory change this broadcast
        // causes is not skipped.
        EnrolledDevice.awaitEventsTried(application);
        broadcast(new Intent(action, Uri.parse("package:" + PACKAGE)).setClass(application, LighthouseReceiver.class));
    }

    /** The payload of the last event of this type that the server received, or "". */
    private String last(String type) throws Exception {
        // found is overwritten on each match so the last event of that type wins; with no match it
        // stays "", and the contains checks fail instead of throwing.
        String found = "";
        JSONArray events = server.received().getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject payload = events.getJSONObject(i).getJSONObject("event").getJSONObject("event_payload");
            if (type.equals(payload.getString("event_type"))) {
                found = payload.getString("payload");
            }
        }
        return found;
    }

    /**
     * Waits until the server has the package's catalog status and whether the inventory holds it,
     * and the app has marked the catalog entry as sent.
     */
    private void reported(String status, boolean inInventory) throws Exception {
        // All three conditions must hold in the same poll; the inventory check compares with
        // inInventory, so it can require the package to be either present or absent.
        EnrolledDevice.await(() -> last("apps-status").contains(status)
                && last("announce-inventory-changed").contains("\"id\":\"" + PACKAGE + "\"") == inInventory
                && AppCatalogItem.restore(application, PACKAGE).mFlags == AppCatalogItem.Flags.SYNCED.mValue);
    }

    @Test
    public void packageChangesUpdateInventoryAndCatalogAndReachTheServer() throws Exception {
        application = RuntimeEnvironment.getApplication();
        server = EnrolledDevice.enrol(application);
        // The catalog entry is saved before the install, so the package's status changes have an
        // entry to report and to mark as synced.
        AppCatalogItem app = new AppCatalogItem();
        app.mPackageName = PACKAGE;
        app.mAppTitle = "Maps";
        app.insertOrUpdateSetting(application);

        install("1.0");
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED);

        // The install has to reach both the software inventory and the device app table.
        assertEquals("1.0", SoftwareInventoryItem.restoreContentWithPackageName(application, PACKAGE).version);
        assertEquals("1.0", DeviceAppItem.restoreContentWithPackageName(application, PACKAGE).packageversion);
        reported("\"status\":\"INSTALLED\"", true);

        install("2.0");
        packageBroadcast(Intent.ACTION_PACKAGE_REPLACED);

        assertEquals("2.0", SoftwareInventoryItem.restoreContentWithPackageName(application, PACKAGE).version);
        assertEquals("2.0", DeviceAppItem.restoreContentWithPackageName(application, PACKAGE).packageversion);
        // The replace is identified by the new version in the status payload, since the installed
        // status itself does not change.
        reported("\"version\":\"2.0\"", true);

        // The package is deleted before the broadcast, so the receiver finds it gone when it runs.
        shadowOf(application.getPackageManager()).deletePackage(PACKAGE);
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED);

        // Removal deletes the inventory row entirely instead of keeping it with another status.
        assertNull(SoftwareInventoryItem.restoreContentWithPackageName(application, PACKAGE));
        reported("\"status\":\"NOT_INSTALLED\"", false);
    }

    @Test
    public void bluetoothNameChangeStoresTheNameAndSendsTheDeviceWithIt() throws Exception {
        application = RuntimeEnvironment.getApplication();
        server = EnrolledDevice.enrol(application);
        // The global device name is set to the same value as the broadcast extra, so the expected
        // name is the same whichever source the app reads.
        Settings.Global.putString(application.getContentResolver(), Settings.Global.DEVICE_NAME, "Ann's tablet");

        broadcast(new Intent(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_LOCAL_NAME, "Ann's tablet"));

        // The name is stored under deviceName; the null default means a missing key fails the
        // comparison.
        assertEquals("Ann's tablet", SecurePreferences.getInstance(application).getString("deviceName", null));
        // The server has to receive a DeviceChangedEvent whose payload carries the new name.
        EnrolledDevice.await(() -> last("DeviceChangedEvent").contains("\"name\":\"Ann's tablet\""));
    }
}
