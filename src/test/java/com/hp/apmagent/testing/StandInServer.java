/*
 * Test-side handle of the stand-in management server (stubs/server/StandInServer.java). It starts
 * the server as its own process, on a free port (started inside Robolectric's sandbox, a server
 * reset its connections), reads the port from its first line, and offers its control path
 * (/stand-in/...) to tests. It uses what stubs/server/setup.sh made in target/stand-in during the
 * build; surefire's argLine gives this JVM the hosts file and trust store that reach the server as
 * dev-us.service.example.
 */
package com.hp.apmagent.testing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
    private static final String READY = "stand-in listening on port ";

    private final Process process;
    private final int port;

    /** Starts the stand-in and returns once it answers. */
    public StandInServer() throws IOException {
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                "target/stand-in/classes", "StandInServer", "0", "target/stand-in")
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader output = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line = output.readLine();
        if (line == null || !line.startsWith(READY)) {
            process.destroy();
            throw new IOException("The stand-in did not start: " + line);
        }
        port = Integer.parseInt(line.substring(READY.length()));
        Thread log = new Thread(() -> {
            try {
                output.lines().forEach(System.out::println);
            } catch (UncheckedIOException closed) {
                // stop() ended the process and closed its output.
            }
        });
        log.setDaemon(true);
        log.start();
    }

    /** The value for the app's server-URL setting. */
    public String baseUrl() {
        return "https://dev-us.service.example:" + port;
    }

    /** A user who signs in with e-mail and password, and with the PIN when it is not null. */
    public void addUser(String email, String password, String pin) throws IOException, JSONException {
        control("POST", "users", new JSONObject().put("email", email).put("password", password).put("pin", pin));
    }

    /**
     * Hands the stand-in a job for a device id, or "all" registered devices; parameters is JSON
     * text. With badSignature, the job's security block signature does not verify. Returns its id.
     */
    public long addJob(String device, String jobType, String parameters, boolean badSignature)
            throws IOException, JSONException {
        return control("POST", "jobs", new JSONObject().put("device", device).put("job_type", jobType)
                .put("parameters", parameters).put("bad_signature", badSignature)).getLong("id");
    }

    /**
     * The next count requests whose "METHOD /path" contains path get this status, with an "error"
     * field of the given text (or a default when null); status 200 gives a reply with an error field.
     */
    public void failNext(String path, int status, int count, String error) throws IOException, JSONException {
        control("POST", "fail", new JSONObject().put("path", path).put("status", status).put("count", count)
                .put("error", error));
    }

    /** The state, e.g. UNENROLL_IN_PROGRESS, that the device's next authentication reply carries. */
    public void setState(String device, String state) throws IOException, JSONException {
        control("POST", "state", new JSONObject().put("device", device).put("state", state));
    }

    /**
     * What the stand-in received: arrays sign_ins (with ok), registrations, authentications (with
     * valid), job_results and events (with device_id, valid), unenrolls and analytics.
     */
    public JSONObject received() throws IOException, JSONException {
        return control("GET", "received", null);
    }

    /** The key the stand-in signs jobs with, as provisioning would store it as the server key. */
    public String serverPublicKey() throws IOException, JSONException {
        return control("GET", "key", null).getString("server_public_key");
    }

    public void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }

    private JSONObject control(String method, String call, JSONObject body) throws IOException, JSONException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(baseUrl() + "/stand-in/" + call).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        try (InputStream in = code == 200 ? connection.getInputStream() : connection.getErrorStream()) {
            String reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (code != 200) throw new IOException("The stand-in answered " + code + ": " + reply);
            return new JSONObject(reply);
        }
    }
}
