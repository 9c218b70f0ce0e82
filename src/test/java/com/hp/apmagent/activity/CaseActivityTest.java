/*
 * Checks, on Robolectric's simulated Android, that CaseActivity started with a CASE_URL extra
 * after a token is stored titles its toolbar with the cases string. It also checks that the
 * activity loads that URL with token, device_name and lang query parameters appended.
 */
package com.hp.apmagent.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.hp.apmagent.R;
import com.hp.apmagent.testing.AppState;
import com.hp.deviceinfo.DeviceInfo;
import com.hp.lhagent.data.security.SecurePreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Raising a support case (J7): the case page is loaded with the device token, name and language. */
@RunWith(RobolectricTestRunner.class)
public class CaseActivityTest {

    private Application application;

    @Before
    public void setUp() throws Exception {
        application = AppState.restart();
    }

    @Test
    public void loadsTheCasePageWithTokenDeviceNameAndLanguage() {
        // The token is committed before the activity is built, because setup() runs the lifecycle
        // that loads the page.
        SecurePreferences.getInstance(application).openEditor().putString("token", "T9").commit();
        Intent intent = new Intent(application, CaseActivity.class).putExtra("CASE_URL", "https://cases.example/new");
        CaseActivity cases = Robolectric.buildActivity(CaseActivity.class, intent).setup().get();

        assertEquals(application.getString(R.string.cases), ((Toolbar) cases.findViewById(R.id.app_bar)).getTitle());
        // The expected value is the CASE_URL extra, then ?token=T9, then the device name
        // DeviceInfo reports, then lang=en under the test environment's English default locale.
        assertEquals("https://cases.example/new?token=T9&device_name="
                        + DeviceInfo.getInstance(application).getDeviceName() + "&lang=en",
                shadowOf((WebView) cases.findViewById(R.id.raiseCase)).getLastLoadedUrl());
    }
}
