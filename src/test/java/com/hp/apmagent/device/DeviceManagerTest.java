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
import com.hp.apmagent.testing.EnrolledDevice;
import com.hp.apmagent.testing.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A heartbeat pushed on an enrolled device reaches the server as a signed device event. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

    private Context context;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = EnrolledDevice.enrol(context);
    }

    @After
    public void tearDown() throws Exception {
        EnrolledDevice.stop(context, server);
    }

    private JSONObject heartbeat() throws Exception {
        JSONArray events = server.received().getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i).getJSONObject("event");
            if ("DeviceChangedEvent".equals(event.getJSONObject("event_payload").getString("event_type"))) {
                return events.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void heartbeatCarriesTheDevicePropertiesAndBecomesTheSnapshot() throws Exception {
        Event.pushEvent(context, "trigger_heartbeat", "DeviceChangedEvent");

        EnrolledDevice.await(() -> heartbeat() != null && DeviceProperties.restore(context) != null);
        JSONObject received = heartbeat();
        assertTrue(received.getBoolean("valid"));
        JSONObject payload = received.getJSONObject("event").getJSONObject("event_payload");
        assertEquals("DeviceChangedEvent", payload.getString("service_key"));
        assertEquals("info", payload.getString("severity"));
        JSONObject device = new JSONObject(payload.getString("payload"));
        assertEquals(Build.MODEL, device.getString("model"));
        assertEquals(EnrolledDevice.EMAIL, device.getJSONObject("user_info").getString("email"));
        assertEquals("internal", device.getJSONArray("storage").getJSONObject(0).getString("type"));
        assertFalse(device.getBoolean("atactive"));
        assertTrue(Event.restoreEvents(context, "trigger_heartbeat", "DeviceChangedEvent", Event.Status.ALL).isEmpty());
        assertNotNull(DeviceProperties.restore(context).getStorageProperties());
    }
}
