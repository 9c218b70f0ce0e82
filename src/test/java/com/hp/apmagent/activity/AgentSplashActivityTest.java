/*
 * Builds AgentSplashActivity in three situations: a normal launch, a stored enrolment with and
 * without the deviceUnauthorized flag, and a denied phone-state permission. Each result is read
 * from the next activity the splash started, from whether the splash is finishing, and from the
 * enrolment and push registration state that LighthouseUtils reports.
 */
package com.hp.apmagent.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.hp.apmagent.R;
import com.hp.apmagent.testing.AppState;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.lhagent.data.security.SecurePreferences;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** App start (J1): the launcher's splash leads to sign-in, or to the missing-permission screen. */
@RunWith(RobolectricTestRunner.class)
public class AgentSplashActivityTest {

    private Application application;

    @Before
    public void setUp() throws Exception {
        application = AppState.restart();
    }

    @Test
    public void splashRegistersForPushAndLeadsToSignIn() throws Exception {
        // The splash is built with the package's launch intent, as the launcher would start it.
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        AgentSplashActivity splash = Robolectric.buildActivity(AgentSplashActivity.class, launch).setup().get();
        Intent next = null;
        // Up to 100 rounds of a 50 ms sleep plus a looper run, about 5 seconds, because the next
        // activity is not started right away.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(splash).getNextStartedActivity();
        }

        assertEquals(AgentLoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // A non-empty cached registration id shows that push registration ran; DeviceInfo sends
        // this id as the push key.
        assertFalse(LighthouseUtils.getCachedRegistrationId(application).isEmpty());
    }

    @Test
    public void onlyAStoredUnauthorizedFlagDropsTheEnrolmentAndEndsTheSplash() {
        SecurePreferences preferences = SecurePreferences.getInstance(application);
        // Enrolled with the flag stored as false, the splash stays open and keeps the enrolment.
        preferences.openEditor().putBoolean("is_enrolled", true).putBoolean("deviceUnauthorized", false).commit();
        ActivityController<AgentSplashActivity> authorized = Robolectric.buildActivity(AgentSplashActivity.class).setup();
        assertFalse(authorized.get().isFinishing());
        assertTrue(LighthouseUtils.isEnrolled(application));
        // The first splash is destroyed before the second is built, so only one is alive.
        authorized.destroy();

        // Only the flag changes and is_enrolled is still true from above, so the flag alone clears
        // the enrolment and finishes the splash.
        preferences.openEditor().putBoolean("deviceUnauthorized", true).commit();
        AgentSplashActivity splash = Robolectric.buildActivity(AgentSplashActivity.class).setup().get();
        assertTrue(splash.isFinishing());
        assertFalse(LighthouseUtils.isEnrolled(application));
    }

    @Test
    public void phoneStateDeniedForGoodLeadsToThePermissionScreen() {
        AgentSplashActivity splash = Robolectric.buildActivity(AgentSplashActivity.class).setup().get();
        // Feeds the permission result in directly with request code 1001 and a denial for
        // READ_PHONE_STATE.
        splash.onRequestPermissionsResult(1001, new String[] {Manifest.permission.READ_PHONE_STATE},
                new int[] {PackageManager.PERMISSION_DENIED});

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(PermissionMissingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Built with the intent the splash started.
        PermissionMissingActivity missing = Robolectric.buildActivity(PermissionMissingActivity.class, next)
                .setup().get();
        missing.findViewById(R.id.open_app_settings).performClick();
        Intent settings = shadowOf(missing).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent points at this app's own details page through a package: URI.
        assertEquals("package:" + application.getPackageName(), settings.getDataString());
    }
}
