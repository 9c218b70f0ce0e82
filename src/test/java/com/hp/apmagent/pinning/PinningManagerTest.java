/*
 * Certificate pinning (J27): with pinning turned on in the debug settings, a request to a server
 * whose key matches the stored pin goes through and one that doesn't fails and refreshes the pins;
 * the daily pinset alarm runs the pinset download, which ApiClient's host list refuses.
 */
package com.hp.apmagent.pinning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.widget.CheckBox;
import android.widget.Checkable;

import com.hp.apmagent.R;
import com.hp.apmagent.activity.AgentLoginActivity;
import com.hp.apmagent.network.ApiClient;
import com.hp.apmagent.testing.AppState;
import com.hp.apmagent.testing.EnrolledDevice;
import com.hp.apmagent.testing.QueuedWork;
import com.hp.apmagent.testing.StandInServer;
import com.hp.lhagent.data.security.SecurePreferences;
import com.hp.util.ApiException;

import java.net.URL;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The QueuedWork shadow lets the second test run the app's queued work at a chosen point with
 * QueuedWork.runAll.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class PinningManagerTest {

    private Application application;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // The restarted application is kept in a field because tearDown has to switch pinning off
        // on that same instance.
        application = AppState.restart();
    }

    @After
    public void tearDown() throws Exception {
        // The switch is static: later tests in this JVM start with pinning off again.
        PinningManager.getInstance(application).setPinningEnabled(false);
        if (server != null) {
            server.stop();
        }
    }

    /** The pin of the key in the certificate that the stand-in serves. */
    private String servedPin() throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(server.baseUrl() + "/api/versions").openConnection();
        connection.connect();
        byte[] key = connection.getServerCertificates()[0].getPublicKey().getEncoded();
        connection.disconnect();
        // The pin is the Base64 form of a SHA-256 digest of the encoded public key, with NO_WRAP
        // so no line break ends up in the stored string.
        return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(key), Base64.NO_WRAP);
    }

    private void storeLeafPin(String pin) {
        HashMap<String, String> pins = new HashMap<String, String>();
        // The pin goes under one host key in the pinset named leaf-production-pinset.json, the
        // same file name the failed request later tries to download.
        pins.put("dev-us.service.example", pin);
        PinningManager.getInstance(application).savePinset("leaf-production-pinset.json", pins);
    }

    /**
     * refused() appends a pinset file name to this base to rebuild the URL that ApiClient logs.
     */
    private static final String PINSETS = "https://downloads.vendor.example/production/android/";

    /** Waits until ApiClient has logged a GET of this URL and, after it, a connection failure. */
    private void refused(String url) throws Exception {
        // Returns false until the GET line shows up, so await keeps polling; after that, only
        // later log lines are searched for IO Exception, so an earlier failure is not counted.
        EnrolledDevice.await(() -> {
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ApiClient");
            for (int i = 0; i < logs.size(); i++) {
                if (logs.get(i).msg.equals("[doGetRequest]: targetUrl: " + url)) {
                    return logs.subList(i, logs.size()).stream().anyMatch(log -> log.msg.equals("IO Exception"));
                }
            }
            return false;
        });
    }

    /** ApiClient refuses requests on the main thread, so this runs one on its own thread. */
    private Object versions() throws Exception {
        // The one-element array carries the thread's result back, and join() returns only after
        // the thread has written it.
        Object[] result = new Object[1];
        Thread request = new Thread(() -> {
            try {
                result[0] = ApiClient.get(application, server.baseUrl() + "/api/versions").getJson();
            } catch (ApiException e) {
                // The exception is returned rather than thrown, so the test can tell success from
                // failure with instanceof.
                result[0] = e;
            }
        });
        request.start();
        request.join();
        return result[0];
    }

    @Test
    public void debugSwitchTurnsPinningOnAndOnlyTheStoredPinPasses() throws Exception {
        server = new StandInServer();
        AgentLoginActivity login = Robolectric.buildActivity(AgentLoginActivity.class).setup().get();
        // The debug sign-in and 100 ms of main-looper time come before the certPinning checkbox is
        // clicked and its checked state asserted.
        login.onSignIn("debug", "debug", true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((CheckBox) login.findViewById(R.id.certPinning)).performClick();
        assertTrue(((Checkable) login.findViewById(R.id.certPinning)).isChecked());

        storeLeafPin(servedPin());
        assertFalse(versions() instanceof ApiException);

        // Thirty-two bytes is the length of a SHA-256 digest, so the stored pin has the right form
        // but not the served key's value.
        storeLeafPin(Base64.encodeToString(new byte[32], Base64.NO_WRAP));
        Object refused = versions();
        assertTrue(refused instanceof ApiException);
        // Besides the failure and its code 11, the mismatch has to start a download of the leaf
        // pinset, which refused() waits to see fail.
        assertEquals(11, ((ApiException) refused).getCode());
        refused(PINSETS + "leaf-production-pinset.json");
    }

    /** The alarms armed with this action. */
    private List<ShadowAlarmManager.ScheduledAlarm> alarms(String action) {
        // Keeps each scheduled alarm whose PendingIntent carries an intent with exactly this
        // action.
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<ShadowAlarmManager.ScheduledAlarm>();
        for (ShadowAlarmManager.ScheduledAlarm alarm :
                shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                found.add(alarm);
            }
        }
        return found;
    }

    @Test
    public void pinsetAlarmRunsTheDownloadThatTheHostListRefuses() throws Exception {
        // The enrolled flag is written before the broadcast that is expected to arm the pinset
        // alarm.
        SecurePreferences.getInstance(application).openEditor().putBoolean("is_enrolled", true).commit();
        // An update of the app arms the pinset alarm.
        application.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms("pinsetDownload").size());

        ShadowAlarmManager alarmManager = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
        // Firing delivers the alarm's broadcast; idling the main looper runs the receiver, and
        // runAll runs the download work it queued.
        alarmManager.fireAlarm(alarms("pinsetDownload").get(0));
        shadowOf(Looper.getMainLooper()).idle();
        QueuedWork.runAll();

        // Still exactly one alarm after firing, so handling the alarm does not arm a second copy
        // of it.
        assertEquals(1, alarms("pinsetDownload").size());
        refused(PINSETS + "root-production-pinset.json");
        // After the refused download, no root pinset is stored and pinning is still off.
        assertFalse(SecurePreferences.getInstance(application).contains("root-production-pinset.json"));
        assertFalse(PinningManager.getInstance(application).isPinningEnabled());
    }
}
