/*
 * Builds job lists in the server's signed format using an RSA key pair generated in setUp, passes
 * them to Job.addJobEntries, and checks which jobs are stored and which timestamp is kept. Each
 * job's security block carries the SHA-256 hash of its payload and is signed with SHA256withRSA;
 * only the public half of the server pair is given to KeyManager. A second test checks that ISO
 * job timestamps parse to the same millisecond value in any default time zone.
 */
package com.hp.apmagent.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.Base64;

import com.google.gson.JsonParser;
import com.hp.apmagent.network.ApiResponse;
import com.hp.apmagent.testing.AppState;
import com.hp.lhagent.data.security.KeyManager;
import com.hp.lhagent.data.security.SecurePreferences;
import com.hp.util.CryptoUtils;
import com.hp.util.DateUtils;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Intake of a fetched, server-signed job list (the database tables come with it). */
@RunWith(RobolectricTestRunner.class)
public class JobTest {

    private Context context;
    private KeyManager keyManager;
    /**
     * Kept as a field so the test can draw a second, unrelated key to sign a job that must be
     * refused.
     */
    private KeyPairGenerator generator;
    private PrivateKey serverKey;

    @Before
    public void setUp() throws Exception {
        // Drops the cached singletons, so KeyManager.getInstance returns a fresh instance for each
        // test.
        AppState.dropSingletons();
        context = RuntimeEnvironment.getApplication();
        keyManager = KeyManager.getInstance(context);
        keyManager.initialize();
        generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        java.security.KeyPair server = generator.generateKeyPair();
        serverKey = server.getPrivate();
        // As provisioning does with the server_public_key it receives.
        keyManager.setServerPublicKey(Base64.encodeToString(server.getPublic().getEncoded(), Base64.NO_WRAP));
    }

    /** One job as the server sends it: payload, security block and the block's signature. */
    private String job(int id, String timestamp, PrivateKey signer) throws Exception {
        String payload = "{\"id\":" + id + ",\"job_type\":\"cmd-exec-alert\",\"method\":\"POST\","
                + "\"service_key\":\"alert\",\"parameters\":\"{\\\"message\\\":\\\"hi\\\"}\",\"state\":\"new\"}";
        // The block binds the job to both public keys and to the payload through its base64
        // SHA-256 hash, so a change to either one invalidates the signature.
        String block = "{\"timestamp\":\"" + timestamp + "\",\"device_pub_key\":\"" + keyManager.getPublicKeyEncoded()
                + "\",\"server_pub_key\":\"" + keyManager.getServerPublicKeyEncoded() + "\",\"job_payload_hash\":\""
                + Base64.encodeToString(CryptoUtils.sha256Digest(payload), Base64.NO_WRAP) + "\"}";
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(signer);
        // The signature covers the block's UTF-8 bytes exactly as written into the returned JSON.
        signature.update(block.getBytes(StandardCharsets.UTF_8));
        return "{\"job\":{\"job_payload\":" + payload + ",\"security_block\":" + block + ",\"security_block_signature\":\""
                + Base64.encodeToString(signature.sign(), Base64.NO_WRAP) + "\"}}";
    }

    @Test
    public void storesValidJobsRefusesBadSignaturesAndSkipsOlderOnes() throws Exception {
        // Job 1 is valid, job 2 is signed by another key, job 3 is valid, and job 4 is validly
        // signed but its timestamp falls before job 3's.
        String body = "{\"jobs\":[" + job(1, "2024-05-01T10:00:00.000Z", serverKey) + ","
                + job(2, "2024-05-01T10:05:00.000Z", generator.generateKeyPair().getPrivate()) + ","
                + job(3, "2024-05-01T10:10:00.000Z", serverKey) + ","
                + job(4, "2024-05-01T10:02:00.000Z", serverKey) + "]}";
        ApiResponse response = new ApiResponse();
        response.setJson(new JSONObject(body));
        // Both the org.json and the Gson views of the same body are set, because addJobEntries
        // receives the whole response along with the array.
        response.setJsonBody(JsonParser.parseString(body).getAsJsonObject());

        int added = Job.addJobEntries(context, response.getJson().getJSONArray("jobs"), response);

        // Only jobs 1 and 3 count: job 2 fails the signature check and job 4 is older than job 3.
        assertEquals(2, added);
        ArrayList<Job> stored = Job.restoreJobsWithState(context, Job.Status.NEW);
        assertEquals(2, stored.size());
        assertEquals(1, stored.get(0).getJobId());
        assertEquals(3, stored.get(1).getJobId());
        // A null state here counts both stored rows of this job type.
        assertEquals(2, Job.restoreJobsWithTypeAndState(context, "cmd-exec-alert", null).size());
        // The stored job_timestamp is job 3's, the newest one accepted.
        assertEquals("2024-05-01T10:10:00.000Z",
                SecurePreferences.getInstance(context).getString("job_timestamp", ""));
    }

    @Test
    public void jobTimeStampsAreReadAsUtcInAnyZone() {
        TimeZone zone = TimeZone.getDefault();
        // New York's offset differs from UTC, so a parse that used the default zone would produce
        // a different value.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // 1714557600000 is the UTC epoch millisecond value of the string; parsing it and
            // round-tripping it through formatIsoMillisUtc both give that value.
            assertEquals(1714557600000L, DateUtils.parseIsoMillis("2024-05-01T10:00:00.000Z"));
            assertEquals(1714557600000L, DateUtils.parseIsoMillis(DateUtils.formatIsoMillisUtc(1714557600000L)));
        } finally {
            // Restoring the default zone in the finally block keeps the change from leaking into
            // other tests, even when an assert fails.
            TimeZone.setDefault(zone);
        }
    }
}
