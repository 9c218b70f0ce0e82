/*
 * The device event senders as EventQueue runs them on an enrolled device, against the stand-in
 * server.
 */
package com.hp.apmagent.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import com.hp.apmagent.model.DeviceProperties;
import com.hp.apmagent.model.Event;
import com.hp.apmagent.model.LocationProperties;
import com.hp.apmagent.testing.EnrolledDevice;
import com.hp.apmagent.testing.StandInServer;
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
import org.robolectric.shadows.ShadowBuild;

/** Heartbeats and property changes pushed on an enrolled device reach the server as signed events. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

    /**
     * Application context from Robolectric, passed to every model call and to the enrol and stop
     * helpers.
     */
    private Context context;
    /**
     * Server returned by EnrolledDevice.enrol; the tests read what it received, and tearDown hands
     * it back to EnrolledDevice.stop.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Enrols before each test, so every test starts with a device that can send events and a
        // server that records them.
        server = EnrolledDevice.enrol(context);
    }

    @After
    public void tearDown() throws Exception {
        EnrolledDevice.stop(context, server);
    }

    /** The device events the server received, oldest first. */
    private ArrayList<JSONObject> deviceEvents() throws Exception {
        // Keeps the whole received entry, not just the event, so callers can still read the
        // server's "valid" flag beside it.
        ArrayList<JSONObject> found = new ArrayList<JSONObject>();
        JSONArray events = server.received().getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i).getJSONObject("event");
            // Only entries whose event_payload.event_type is DeviceChangedEvent count; any other
            // event the device sends during the test is skipped, and the order received is kept.
            if ("DeviceChangedEvent".equals(event.getJSONObject("event_payload").getString("event_type"))) {
                found.add(events.getJSONObject(i));
            }
        }
        return found;
    }

    private JSONObject heartbeat() throws Exception {
        // Null until a device event arrives, which lets await poll it. Each deviceEvents() call
        // reads server.received() afresh, so the test and the returned value can come from two
        // separate reads.
        return deviceEvents().isEmpty() ? null : deviceEvents().get(0);
    }

    @Test
    public void heartbeatCarriesTheDevicePropertiesAndBecomesTheSnapshot() throws Exception {
        // EventQueue sends the event asynchronously, so nothing can be asserted until the await
        // below.
        Event.pushEvent(context, "trigger_heartbeat", "DeviceChangedEvent");

        // Waits for both the server's copy and the stored snapshot, because the asserts below
        // check both.
        EnrolledDevice.await(() -> heartbeat() != null && DeviceProperties.restore(context) != null);
        JSONObject received = heartbeat();
        // "valid" is the server's verdict on the received event; true means the device's signing
        // was accepted.
        assertTrue(received.getBoolean("valid"));
        JSONObject payload = received.getJSONObject("event").getJSONObject("event_payload");
        assertEquals("DeviceChangedEvent", payload.getString("service_key"));
        assertEquals("info", payload.getString("severity"));
        // The device properties travel as a JSON string inside the payload, so they are parsed a
        // second time here.
        JSONObject device = new JSONObject(payload.getString("payload"));
        assertEquals(Build.MODEL, device.getString("model"));
        assertEquals(EnrolledDevice.EMAIL, device.getJSONObject("user_info").getString("email"));
        assertEquals("internal", device.getJSONArray("storage").getJSONObject(0).getString("type"));
        assertFalse(device.getBoolean("atactive"));
        // Once sent, the queued heartbeat row is gone: Status.ALL finds nothing for that trigger
        // and event type.
        assertTrue(Event.restoreEvents(context, "trigger_heartbeat", "DeviceChangedEvent", Event.Status.ALL).isEmpty());
        // The stored snapshot keeps the storage section that the heartbeat reported.
        assertNotNull(DeviceProperties.restore(context).getStorageProperties());
    }

    @Test
    public void propertyChangeSendsOnlyWhatDiffersFromTheSnapshot() throws Exception {
        // A heartbeat first, so that a snapshot exists for the property change to diff against.
        Event.pushEvent(context, "trigger_heartbeat", "DeviceChangedEvent");
        EnrolledDevice.await(() -> DeviceProperties.restore(context) != null);
        Event.pushEvent(context, "trigger_property_change", "DeviceChangedEvent");
        // The property change leaves the queue once it has been tried; since nothing differs, the
        // count below stays at the heartbeat's one event.
        EnrolledDevice.await(() -> Event.restoreEvents(context, "trigger_property_change", null, Event.Status.ALL).isEmpty());
        assertEquals(1, deviceEvents().size());

        // commit() writes synchronously, so the new display name is stored before the change event
        // reads it.
        SecurePreferences.getInstance(context).openEditor().putString("user_display_name", "Another User").commit();
        Event.pushEvent(context, "trigger_property_change", "DeviceChangedEvent");

        EnrolledDevice.await(() -> deviceEvents().size() == 2);
        // Unlike the heartbeat's object, a property change carries a JSON array of updates, one
        // per section that differs.
        JSONArray updates = new JSONArray(deviceEvents().get(1).getJSONObject("event")
                .getJSONObject("event_payload").getString("payload"));
        // Only the user section changed, so exactly one update with op "change" is expected, and
        // its value holds the new name.
        assertEquals(1, updates.length());
        assertEquals("change", updates.getJSONObject(0).getString("op"));
        assertEquals("@device/user_info/", updates.getJSONObject(0).getString("path"));
        assertEquals("Another User", updates.getJSONObject(0).getJSONObject("value").getString("name"));
    }

    @Test
    public void aRootedDeviceKeepsItsFlagInTheSnapshot() throws Exception {
        // Robolectric then reports Build.TAGS as "test-keys"; the snapshot the heartbeat stores is
        // expected to mark the device rooted.
        ShadowBuild.setTags("test-keys");
        Event.pushEvent(context, "trigger_heartbeat", "DeviceChangedEvent");
        EnrolledDevice.await(() -> DeviceProperties.restore(context) != null);
        assertTrue(DeviceProperties.restore(context).getIsRooted());

        // The rooted flag already sits in the snapshot, so this change finds no difference and
        // sends nothing; the count stays at one.
        Event.pushEvent(context, "trigger_property_change", "DeviceChangedEvent");
        EnrolledDevice.await(() -> Event.restoreEvents(context, "trigger_property_change", null, Event.Status.ALL).isEmpty());
        assertEquals(1, deviceEvents().size());
    }

    @Test
    public void aSnapshotWithoutUserOrLocationReportsBoth() throws Exception {
        Event.pushEvent(context, "trigger_heartbeat", "DeviceChangedEvent");
        EnrolledDevice.await(() -> DeviceProperties.restore(context) != null);
        // Removes the user and location sections from the stored snapshot and stores it again, so
        // the next diff sees both as missing.
        DeviceProperties stored = DeviceProperties.restore(context);
        stored.setUserProperties(null);
        stored.setLocationProperties((LocationProperties) null);
        stored.insert(context);
        Event.pushEvent(context, "trigger_property_change", "DeviceChangedEvent");

        EnrolledDevice.await(() -> deviceEvents().size() == 2);
        JSONArray updates = new JSONArray(deviceEvents().get(1).getJSONObject("event")
                .getJSONObject("event_payload").getString("payload"));
        // One update for each missing section, user_info first and location second.
        assertEquals(2, updates.length());
        assertEquals("@device/user_info/", updates.getJSONObject(0).getString("path"));
        assertEquals("@device/location/", updates.getJSONObject(1).getString("path"));
    }
}
