/*
 * The analytics senders as EventQueue runs them on an enrolled device, against the stand-in
 * server's analytics endpoint.
 */
package com.hp.apmagent.analytics.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.hp.apmagent.analytics.model.MobileBatteryItem;
import com.hp.apmagent.model.Event;
import com.hp.apmagent.testing.EnrolledDevice;
import com.hp.apmagent.testing.StandInServer;
import com.hp.lhagent.data.security.KeyManager;
import com.hp.lhagent.data.security.SecurePreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Stored battery readings go out as one Kinesis payload and are cleared only once sent. */
@RunWith(RobolectricTestRunner.class)
public class DeviceStatsCollectorTest {

    private Context context;
    /**
     * The server the enrolled device talks to; it records the request bodies it receives and can
     * be told to fail a request.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // EnrolledDevice.enrol returns the running server, so each test starts from an enrolled
        // device, and tearDown stops both.
        server = EnrolledDevice.enrol(context);
    }

    @After
    public void tearDown() throws Exception {
        EnrolledDevice.stop(context, server);
    }

    /**
     * Inserts one battery reading into the local store with fixed detected, tech and remaincap
     * values, so a test varies only health and eventdate.
     */
    private void store(String health, String eventdate) {
        MobileBatteryItem battery = new MobileBatteryItem();
        battery.eventdate = eventdate;
        battery.detected = "Detected";
        battery.health = health;
        battery.tech = "Li-ion";
        battery.remaincap = 80;
        battery.insert(context);
    }

    /** The analytics body whose events hold battery readings (11.5), or null. */
    private JSONObject batteryPayload() throws Exception {
        JSONArray analytics = server.received().getJSONArray("analytics");
        for (int i = 0; i < analytics.length(); i++) {
            JSONObject body = analytics.getJSONObject(i);
            // Only the first event of each body is checked: a body counts as the battery body when
            // its first event carries the 11.5 key.
            if (body.getJSONArray("events").getJSONObject(0).has("11.5")) {
                return body;
            }
        }
        return null;
    }

    @Test
    public void storedBatteryReadingsAreSentAsKinesisPayloadAndCleared() throws Exception {
        store("Good", "20240501T100000");
        store("Overheat", "20240501T110000");

        // Pushing this event makes the queue run the battery sender, which completes
        // asynchronously, so results are awaited rather than read at once.
        Event.pushEvent(context, "send_battery_event", "battery_event");

        // Waits for both the send and the clearing of the local readings, because checking only
        // one could pass before the other has happened.
        EnrolledDevice.await(() -> batteryPayload() != null && MobileBatteryItem.restoreAll(context).isEmpty());
        JSONObject body = batteryPayload();
        assertEquals(KeyManager.getInstance(context).getDeviceId(), body.getJSONObject("m_unit").getString("2"));
        JSONArray events = body.getJSONArray("events");
        // Both stored readings travel in one body, in insertion order: the second event holds
        // Overheat under 4, its eventdate under DT and remaincap 80 under 7.
        assertEquals(2, events.length());
        JSONObject second = events.getJSONObject(1).getJSONObject("11.5");
        assertEquals("Overheat", second.getString("4"));
        assertEquals("20240501T110000", second.getString("DT"));
        assertEquals(80, second.getInt("7"));
        assertTrue(events.getJSONObject(0).getJSONObject("11.5").getString("2").length() > 0);
        assertNotNull(SecurePreferences.getInstance(context).getString("lastBatteryInfoSyncTime", null));
    }

    @Test
    public void batteryReadingsStayAndTheFailureIsRecordedWhenTheServerRefuses() throws Exception {
        // Makes the next request to /mobile/s answer with status 500, so the battery send is
        // refused.
        server.failNext("/mobile/s", 500, 20, null);
        store("Good", "20240501T100000");

        Event.pushEvent(context, "send_battery_event", "battery_event");

        // The queue keeps the event as failed, for PendingSyncManager to send again.
        EnrolledDevice.await(() -> Event.restoreEvents(context, "send_battery_event", "battery_event",
                Event.Status.FAILED).size() == 1);
        assertNotNull(SecurePreferences.getInstance(context).getString("lastBatteryInfoFailedTime", null));
        // The reading is kept, unlike the successful case, where the store ends empty.
        assertEquals(1, MobileBatteryItem.restoreAll(context).size());
    }
}
