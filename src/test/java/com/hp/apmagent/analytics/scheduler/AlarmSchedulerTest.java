/*
 * Device analytics from their own triggers on an enrolled device: the system and customer data
 * after enrolment, and the collections that a cmd-config-sync job from the stand-in server turns
 * on, which arm their alarms, collect on their receivers and send the analytics payload that the
 * stand-in records.
 */
package com.hp.apmagent.analytics.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;

import com.hp.apmagent.analytics.receiver.BatteryInfoReceiver;
import com.hp.apmagent.analytics.receiver.MemoryEventReceiver;
import com.hp.apmagent.analytics.receiver.NetworkStatisticsReceiver;
import com.hp.apmagent.analytics.receiver.StorageInfoReceiver;
import com.hp.apmagent.model.DeviceAppItem;
import com.hp.apmagent.receiver.TMAppUtilizationReceiver;
import com.hp.apmagent.testing.CommandDevice;
import com.hp.apmagent.testing.EnrolledDevice;
import com.hp.apmagent.testing.QueuedWork;
import com.hp.apmagent.testing.StandInServer;
import com.hp.lhagent.data.security.KeyManager;
import com.hp.lhagent.data.security.SecurePreferences;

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
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

/**
 * Runs with QueuedWork installed as a shadow, which lets the tests look up armed alarms by
 * receiver name and fire them by hand instead of waiting for real time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class AlarmSchedulerTest {

    private Application context;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // CommandDevice.start returns the server for an enrolled device that can be handed command
        // jobs; tearDown stops it through EnrolledDevice.
        server = CommandDevice.start(context);
    }

    @After
    public void tearDown() throws Exception {
        EnrolledDevice.stop(context, server);
    }

    /** The events of this data class in the analytics bodies the server received. */
    private ArrayList<JSONObject> analytics(String dataClass) throws Exception {
        ArrayList<JSONObject> found = new ArrayList<JSONObject>();
        JSONArray bodies = server.received().getJSONArray("analytics");
        for (int i = 0; i < bodies.length(); i++) {
            JSONArray events = bodies.getJSONObject(i).getJSONArray("events");
            for (int j = 0; j < events.length(); j++) {
                if (events.getJSONObject(j).has(dataClass)) {
                    found.add(events.getJSONObject(j).getJSONObject(dataClass));
                }
            }
        }
        return found;
    }

    /** Hands the stand-in a cmd-config-sync job, which the device fetches, runs and reports done. */
    private void configSync(String deviceConfig) throws Exception {
        // A job that is not reported finished fails the test here, before any alarm or payload is
        // checked.
        assertEquals("finished", CommandDevice.state(CommandDevice.run(context, server, "cmd-config-sync",
                "{\"deviceConfig\":" + deviceConfig + "}")));
        // Idling the main looper lets work the command posted to the main thread run before
        // callers inspect alarms.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean armed(Class<?> receiver) {
        // An alarm counts as armed when QueuedWork holds one under the receiver's class name.
        return QueuedWork.alarm(context, receiver.getName()) != null;
    }

    @Test
    public void configSyncTurnsOnTheDeviceHealthCollectionsWhichCollectAndSend() throws Exception {
        // Enrolment sent the system and customer data once.
        EnrolledDevice.await(() -> analytics("11.4").size() == 1 && analytics("11.6").size() == 1);
        // The customer data carries the enrolled device's ID under key 3 and the enrolment email
        // under key 2.
        assertEquals(KeyManager.getInstance(context).getDeviceId(), analytics("11.6").get(0).getString("3"));
        assertEquals(EnrolledDevice.EMAIL, analytics("11.6").get(0).getString("2"));

        configSync("[{\"configKey\":\"deviceHealth\",\"enabled\":true}]");

        // The platform's battery state, then a charger plugged in and memory running low.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_HEALTH,
                BatteryManager.BATTERY_HEALTH_OVERHEAT).putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
                .putExtra("max_charging_current", 2000000).putExtra(BatteryManager.EXTRA_VOLTAGE, 4100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315);
        // Sent sticky so the battery state stays available to a receiver registered or queried
        // after the broadcast, as with the platform's own battery broadcast.
        context.sendStickyBroadcast(battery);
        context.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // Idling delivers the two broadcasts before memory trimming is reported and before any
        // alarm fires.
        shadowOf(Looper.getMainLooper()).idle();
        context.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);

        // Each collection runs when its alarm fires; the four are fired by hand, after the device
        // state they should record has been set up.
        QueuedWork.fireAlarm(context, BatteryInfoReceiver.class.getName());
        QueuedWork.fireAlarm(context, MemoryEventReceiver.class.getName());
        QueuedWork.fireAlarm(context, StorageInfoReceiver.class.getName());
        QueuedWork.fireAlarm(context, NetworkStatisticsReceiver.class.getName());

        // Waits for exactly one battery event and one 11.12 event, and at least one 11.11 event,
        // whose count is not fixed.
        EnrolledDevice.await(() -> analytics("11.5").size() == 1 && analytics("11.12").size() == 1
                && !analytics("11.11").isEmpty());
        JSONObject batteryRow = analytics("11.5").get(0);
        assertEquals("Li-ion", batteryRow.getString("5"));
        // The platform reports temperature in tenths of a degree, so the 315 sent above is
        // expected as 31 whole degrees.
        assertEquals(31, batteryRow.getInt("11"));
        assertEquals(1, analytics("11.12").get(0).getInt("6"));
        assertEquals("internal", analytics("11.11").get(0).getString("5"));
        SecurePreferences prefs = SecurePreferences.getInstance(context);
        // This host offers no network statistics service: nothing to send, and the collection is done.
        EnrolledDevice.await(() -> prefs.getString("lastNetworkStatsSyncTime", null) != null);
        // Read directly, without waiting, because the 11.12 event awaited above has already
        // arrived.
        assertNotNull(prefs.getString("lastMemoryInfoSyncTime", null));
    }


    /**
     * Receivers whose repeating alarms the deviceHealth key arms and disarms, as the test below
     * checks.
     */
    private static final Class<?>[] HEALTH = {BatteryInfoReceiver.class, MemoryEventReceiver.class,
            StorageInfoReceiver.class, NetworkStatisticsReceiver.class};

    @Test
    public void collectionsTheConfigTurnsOffStopAndOnAgainRestart() throws Exception {
        configSync("[{\"configKey\":\"deviceHealth\",\"enabled\":true}]");
        // Turning the key on and then off must leave none of the four alarms armed; the receiver
        // name labels a failure.
        configSync("[{\"configKey\":\"deviceHealth\",\"enabled\":false}]");
        for (Class<?> receiver : HEALTH) {
            assertFalse(receiver.getName(), armed(receiver));
        }

        configSync("[{\"configKey\":\"deviceHealth\",\"enabled\":true}]");

        // Names of receivers that are still unarmed are collected, so one failure lists all of
        // them instead of stopping at the first.
        String missing = "";
        for (Class<?> receiver : HEALTH) {
            missing += armed(receiver) ? "" : receiver.getSimpleName() + " ";
        }
        assertEquals("", missing);
    }

    @Test
    public void configSyncTurnsOnAppUtilisationAndMobileAppCollections() throws Exception {
        // Usage access granted, and an app used for ten minutes.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        long now = System.currentTimeMillis();
        // One usage record for this app: first seen an hour ago, last seen a minute ago, with
        // 600000 ms in the foreground, which is ten minutes.
        shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder().setPackageName(context.getPackageName())
                        .setFirstTimeStamp(now - 3600000).setLastTimeStamp(now - 60000)
                        .setTotalTimeInForeground(600000).build());

        configSync("[{\"configKey\":\"softwareInventory\",\"enabled\":true}]");

        // Turning on softwareInventory sends an 11.8 event naming this app under key 3 and records
        // the app as installed in the local store.
        EnrolledDevice.await(() -> !analytics("11.8").isEmpty());
        assertEquals(context.getPackageName(), analytics("11.8").get(0).getString("3"));
        EnrolledDevice.await(() -> DeviceAppItem.STATUS.APPLICATION_INSTALLED.equals(
                DeviceAppItem.restoreContentWithPackageName(context, context.getPackageName()).status));

        // The utilisation collection runs on its alarm, fired here by hand.
        QueuedWork.fireAlarm(context, TMAppUtilizationReceiver.class.getName());

        EnrolledDevice.await(() -> analytics("11.7").size() == 1);
        JSONObject used = analytics("11.7").get(0);
        assertEquals(context.getPackageName(), used.getString("6"));
        // 600000 ms of foreground time divided by 60000 ms per minute gives 10.0 under key 9,
        // compared within 0.01.
        assertEquals(10.0, used.getDouble("9"), 0.01);
    }
}
