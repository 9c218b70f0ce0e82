/*
 * Drives AgentLoginActivity through the fragments in fragment_container and reads each result from
 * which fragment is shown, the sign_in_sub header text, the stored preferences, and what
 * StandInServer recorded. Tests that need a server start StandInServer with one user and point the
 * app's server setting at it, and tearDown stops it. Work that finishes on other threads is
 * awaited with waitFor, which alternates short sleeps with runs of the main looper; work on the
 * screen alone needs only idle. The login field always holds the activity opened last.
 */
package com.hp.apmagent.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.hp.apmagent.R;
import com.hp.apmagent.debug.BackgroundLocationDialog;
import com.hp.apmagent.debug.ByodFragment;
import com.hp.apmagent.debug.DebugFragment;
import com.hp.apmagent.debug.LocationServicesFragment;
import com.hp.apmagent.debug.LoginSelectFragment;
import com.hp.apmagent.debug.LoginSuccessFragment;
import com.hp.apmagent.debug.ProgressFragment;
import com.hp.apmagent.debug.UseEmailFragment;
import com.hp.apmagent.debug.UsePinFragment;
import com.hp.apmagent.receiver.UMCReceiver;
import com.hp.apmagent.testing.AppState;
import com.hp.apmagent.testing.StandInServer;
import com.hp.apmagent.utils.AgentPrefs;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.lhagent.data.security.KeyManager;
import com.hp.lhagent.data.security.SecurePreferences;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The sign-in screen: forms and their mistakes, ownership, enrolment (J2, J3, J4), EULA and location (J5), debug settings (J6). */
@RunWith(RobolectricTestRunner.class)
public class AgentLoginActivityTest {

    private Application application;
    private SecurePreferences preferences;
    /**
     * Null unless the test called startServer; tearDown checks for this before it stops the
     * server.
     */
    private StandInServer server;
    private AgentLoginActivity login;

    @Before
    public void setUp() throws Exception {
        application = AppState.restart();
        preferences = SecurePreferences.getInstance(application);
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Registers one user with a password and a PIN, then sets the app's server URL to the server's
     * base URL; the tests call it before open.
     */
    private void startServer() throws Exception {
        server = new StandInServer();
        server.addUser("ann@example.com", "secret", "4321");
        LighthouseUtils.setServerUrl(application, server.baseUrl());
    }

    private void open(Intent intent) {
        // setup takes the activity through create, start and resume, and the idle that follows
        // lets posted fragment transactions finish before the test looks.
        login = Robolectric.buildActivity(AgentLoginActivity.class, intent).setup().get();
        idle();
    }

    private void idle() {
        // Runs the main looper's due tasks with the clock moved on by 100 ms, so posted and
        // slightly delayed UI work also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper until the condition holds (enrolment answers on the command queue's thread). */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds of a 50 ms sleep, which is about 15 seconds of real time before the
        // final assert fails.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        // The condition is asserted again after the loop, so a timeout fails here and the test
        // never reads a screen that has not changed yet.
        assertTrue(condition.getAsBoolean());
    }

    private Fragment shown() {
        // The tests tell the current step by the class of the fragment in this container.
        return login.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private String header() {
        // Errors appear in this header, and the tests treat an empty header as no answer yet.
        return ((TextView) login.findViewById(R.id.sign_in_sub)).getText().toString();
    }

    /** Taps a sign-in option: 0 e-mail, 1 PIN. */
    private void chooseOption(int option) {
        RecyclerView options = login.findViewById(R.id.recyclerview);
        // Taps the RecyclerView child at that position, so both options must already be laid out,
        // which the idle in open ensures.
        options.getChildAt(option).performClick();
        idle();
    }

    private void signInWithEmail(String username, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.signInWithEmail).performClick();
        idle();
    }

    @Test
    public void emailFormMistakesShowInTheHeader() {
        open(null);
        assertTrue(shown() instanceof LoginSelectFragment);
        chooseOption(0);
        assertTrue(shown() instanceof UseEmailFragment);

        // An empty username gives the missing-field text.
        signInWithEmail("", "secret");
        assertEquals(application.getString(R.string.field_missing_msg), header());
        // A username that is not an e-mail address gives the invalid-field text, and the form
        // stays on UseEmailFragment; no server is started in this test.
        signInWithEmail("ann", "secret");
        assertEquals(application.getString(R.string.field_invalid_msg), header());
        assertTrue(shown() instanceof UseEmailFragment);
    }

    @Test
    public void pinPathStoresTheOwnershipChoiceAndAsksForThePin() {
        open(null);
        chooseOption(1);
        assertTrue(shown() instanceof ByodFragment);
        ((Spinner) login.findViewById(R.id.byod_selection_spinner)).setSelection(1);
        idle();
        assertEquals(application.getString(R.string.byod_owner_personal_info),
                ((TextView) login.findViewById(R.id.byod_selection_information)).getText().toString());
        login.findViewById(R.id.byod_selection_next).performClick();
        idle();

        // Next stores the choice under byod_selection, the same key that
        // DeviceInfo.getDeviceProperties reads into the registration description.
        assertTrue(preferences.getBoolean("byod_selection", false));
        assertTrue(shown() instanceof UsePinFragment);
        // Tapping sign-in with the PIN field empty puts login_missing_pin in the header.
        login.findViewById(R.id.signInWithPin).performClick();
        assertEquals(application.getString(R.string.login_missing_pin), header());
    }

    @Test
    public void emailSignInEnrolsTheDeviceUntilProvisioningRefusesTheServer() throws Exception {
        startServer();
        open(null);
        chooseOption(0);
        signInWithEmail("ann@example.com", "secret");
        // Right after the tap, the progress step shows while sign-in runs off the main thread.
        assertTrue(shown() instanceof ProgressFragment);

        waitFor(() -> !header().isEmpty());
        // The stand-in cannot sign for the app's provisioning trust root.
        assertEquals(application.getString(R.string.login_failed), header());
        // After the failure the screen returns to the e-mail form.
        assertTrue(shown() instanceof UseEmailFragment);
        JSONObject received = server.received();
        // The server records each request under a name; the first sign-in used the authority
        // hptpm/basic for e-mail and password.
        assertEquals("hptpm/basic", received.getJSONArray("sign_ins").getJSONObject(0)
                .getJSONObject("user").getString("authority"));
        // Exactly one registration was recorded, so the device registered once before the flow
        // stopped.
        assertEquals(1, received.getJSONArray("registrations").length());
        assertTrue(received.getJSONArray("authentications").getJSONObject(0).getBoolean("valid"));
        // Enrolment and the auth token survive the failure while provisioning stays not done, so
        // the failure came after enrolment.
        assertTrue(LighthouseUtils.isEnrolled(application));
        assertFalse(LighthouseUtils.getAuthToken(application).isEmpty());
        assertFalse(LighthouseUtils.isProvisioningDone(application));
    }

    @Test
    public void serverErrorsShowInTheHeader() throws Exception {
        startServer();
        open(null);
        chooseOption(0);
        signInWithEmail("ann@example.com", "wrong");
        waitFor(() -> !header().isEmpty());
        // The stand-in answers a wrong password with 401; its error text does not reach the app
        // here (the JDK's connection drops a 401 body after a streamed POST), so ErrorMessages'
        // text for 401 shows.
        assertEquals(application.getString(R.string.error_unauthorized), header());
        assertTrue(shown() instanceof UseEmailFragment);
        // The server logged the wrong-password sign-in as not ok and no registration followed, so
        // the device stays unenrolled.
        assertFalse(server.received().getJSONArray("sign_ins").getJSONObject(0).getBoolean("ok"));
        assertEquals(0, server.received().getJSONArray("registrations").length());
        assertFalse(LighthouseUtils.isEnrolled(application));

        // A 500 without error text shows ErrorMessages' text for that status.
        server.failNext("sign_in", 500, 1, "");
        // This time the password is right, so the failure comes only from the status the server
        // was told to return.
        signInWithEmail("ann@example.com", "secret");
        waitFor(() -> !header().isEmpty());
        assertEquals(application.getString(R.string.error_internal_server), header());

        // A reply that carries an error field shows the server's text.
        server.failNext("locations", 200, 1, "No region for this user");
        // Here sign-in succeeds and the failure is put on the later locations request, which shows
        // that errors from later steps reach the same header.
        signInWithEmail("ann@example.com", "secret");
        waitFor(() -> !header().isEmpty());
        assertEquals("No region for this user", header());
    }

    @Test
    public void enrolmentPayloadPinSignsInWithThatPin() throws Exception {
        startServer();
        // A Knox UMC broadcast whose payload holds mdmProfileCustomData as a JSON string that
        // itself contains the PIN, which is why the escaping is doubled.
        Intent payload = new Intent("com.sec.enterprise.knox.intent.action.UMC")
                .putExtra("com.sec.enterprise.knox.intent.extra.APP_PAYLOAD",
                        "{\"mdmProfileCustomData\":\"{\\\"pin\\\":\\\"4321\\\"}\"}");
        new UMCReceiver().onReceive(application, payload);
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(AgentLoginActivity.class.getName(), started.getComponent().getClassName());
        // No line logged under the UMCReceiver tag may contain the PIN from the payload.
        for (ShadowLog.LogItem line : ShadowLog.getLogsForTag("UMCReceiver")) {
            assertFalse(line.msg, line.msg.contains("4321"));
        }

        // Opening with the started intent carries the PIN in, so sign-in runs without any tap.
        open(started);
        waitFor(() -> !header().isEmpty());
        assertEquals(application.getString(R.string.login_failed), header());
        JSONObject user = server.received().getJSONArray("sign_ins").getJSONObject(0).getJSONObject("user");
        // A PIN sign-in uses the authority hptpm/otp and sends the PIN as credentials.
        assertEquals("hptpm/otp", user.getString("authority"));
        assertEquals("4321", user.getString("credentials"));
        // The device is still enrolled, as in the e-mail test, where login_failed also came after
        // enrolment.
        assertTrue(LighthouseUtils.isEnrolled(application));
    }

    @Test
    public void enrolmentPayloadWithoutCustomDataOrPinOpensTheSignInOptions() {
        Intent started = null;
        // Tries both a payload with no custom data and custom data with no PIN; each must still
        // start AgentLoginActivity.
        for (String payload : new String[] {"{}", "{\"mdmProfileCustomData\":\"{}\"}"}) {
            new UMCReceiver().onReceive(application, new Intent("com.sec.enterprise.knox.intent.action.UMC")
                    .putExtra("com.sec.enterprise.knox.intent.extra.APP_PAYLOAD", payload));
            started = shadowOf(application).getNextStartedActivity();
            assertEquals(payload, AgentLoginActivity.class.getName(), started.getComponent().getClassName());
        }
        // Only the intent started last is opened; it shows the sign-in options with an empty
        // header, so no sign-in was attempted.
        open(started);
        assertTrue(shown() instanceof LoginSelectFragment);
        assertEquals("", header());
    }

    @Test
    public void enrolledDeviceAcceptsTheEulaAndIsAskedForLocation() throws Exception {
        startServer();
        // Behind provisioning: the stand-in's key as the server key, as provisioning stores it.
        KeyManager keyManager = KeyManager.getInstance(application);
        keyManager.setServerPublicKey(server.serverPublicKey());
        keyManager.save();
        // The key is written as the app spells it; with it set, the flow treats provisioning as
        // done and goes past it.
        preferences.openEditor().putBoolean("key_is_provisioing_done", true).commit();
        // Location is switched off so that, once permission is granted, the flow ends on the
        // location-services step.
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);

        open(null);
        // Calls the activity's PIN callback directly, which skips the option and PIN screens.
        login.onPinSignIn("4321", false);
        // The EULA dialog is found by its fragment tag once the server has answered.
        waitFor(() -> login.getSupportFragmentManager().findFragmentByTag("eula") != null);
        DialogFragment eula = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("eula");
        eula.getDialog().findViewById(R.id.accept).performClick();
        idle();

        assertTrue(preferences.getBoolean("is_eula_accepted", false));
        assertTrue(shown() instanceof LoginSuccessFragment);
        assertTrue(BackgroundLocationDialog.isDialogShown());
        // The fine-location request goes out with request code 99, and the result below is fed
        // back with that same code.
        assertEquals(99, shadowOf(login).getLastRequestedPermission().requestCode);
        assertTrue(login.isLoginCancelled());
        // Granting the permission while location is off moves the flow to
        // LocationServicesFragment.
        login.onRequestPermissionsResult(99, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(shown() instanceof LocationServicesFragment);
    }

    @Test
    public void debugSignInOpensTheSettingsThatApplySaves() {
        open(null);
        chooseOption(0);
        // What UseEmailFragment passes for debug/debug on a debug-signed build.
        login.onSignIn("debug", "debug", true);
        idle();
        assertTrue(shown() instanceof DebugFragment);
        assertTrue(shown().getArguments().getBoolean("debug_mode"));

        ((EditText) login.findViewById(R.id.selectedServer)).setText("https://qa.server.example");
        ((EditText) login.findViewById(R.id.unerollmentGracePeriod)).setText("45 mins");
        ((EditText) login.findViewById(R.id.heartbeatValue)).setText("15");
        // Apply saves all three fields and returns to the e-mail form.
        login.findViewById(R.id.applyDebugProperties).performClick();
        idle();

        assertEquals("https://qa.server.example", LighthouseUtils.getServerUrl(application));
        assertEquals(45, LighthouseUtils.getUnEnrollmentGracePeriod(application));
        assertEquals(15, AgentPrefs.getHeartbeat(application));
        assertTrue(shown() instanceof UseEmailFragment);
    }
}
