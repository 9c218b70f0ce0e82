/*
 * Test-side start of a device that takes server commands: enrolled with the stand-in, holding the
 * stand-in's key as the server key (the KeyManager calls provisioning makes) and with its device
 * admin active (the host's part, as when the user accepts the admin prompt). run() hands the
 * stand-in a job, lets the device fetch it as the app's triggers do and waits for its reply.
 */
package com.hp.apmagent.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.hp.apmagent.LighthouseApplication;
import com.hp.apmagent.jobs.DeviceManager;
import com.hp.lhagent.data.security.KeyManager;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CommandDevice {

    private CommandDevice() {
    }

    public static StandInServer start(Context context) throws Exception {
        StandInServer server = EnrolledDevice.enrol(context);
        KeyManager keyManager = KeyManager.getInstance(context);
        keyManager.setServerPublicKey(server.serverPublicKey());
        keyManager.save();
        shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(LighthouseApplication.receiverComponent);
        return server;
    }

    /** Hands the stand-in a job and has the device fetch it; returns the job's id. */
    public static long send(Context context, StandInServer server, String type, String parameters) throws Exception {
        long id = server.addJob("all", type, parameters, false);
        DeviceManager.getInstance(context).getJobs();
        return id;
    }

    /** The first reply the stand-in received for the job, once it came: job_results' entry. */
    public static JSONObject reply(StandInServer server, long id) throws Exception {
        JSONObject[] found = new JSONObject[1];
        EnrolledDevice.await(() -> {
            JSONArray results = server.received().getJSONArray("job_results");
            for (int i = 0; i < results.length() && found[0] == null; i++) {
                if (results.getJSONObject(i).getLong("job_id") == id) found[0] = results.getJSONObject(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The reply's state, and its result as JSON: success, error_description (code, text), parameters. */
    public static String state(JSONObject reply) throws Exception {
        return reply.getJSONObject("job").getJSONObject("job_payload").getString("state");
    }

    public static JSONObject result(JSONObject reply) throws Exception {
        return new JSONObject(reply.getJSONObject("job").getJSONObject("job_payload").getString("result"));
    }

    /** Sends the job and returns its reply. */
    public static JSONObject run(Context context, StandInServer server, String type, String parameters) throws Exception {
        return reply(server, send(context, server, type, parameters));
    }
}
