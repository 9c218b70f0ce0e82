/*
 * Shows that a Robolectric test reaches the stand-in server's process over HTTPS under a name on
 * ApiClient's list, through the hosts file and trust store in surefire's argLine. To be replaced
 * by the sign-in test (J2) once network/ApiClient compiles.
 */
package com.hp.apmagent.testing;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StandInServerTest {

    @Test
    public void answersHttpsFromInsideRobolectric() throws Exception {
        StandInServer server = new StandInServer();
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(server.baseUrl() + "/api/versions")
                    .openConnection();
            assertEquals(200, connection.getResponseCode());
            assertEquals("{\"versions\":[\"v1.1\"]}",
                    new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            assertEquals(0, server.received().getJSONArray("sign_ins").length());
        } finally {
            server.stop();
        }
    }
}
