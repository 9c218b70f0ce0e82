/*
 * Opens AgentServiceAgreementActivity twice, once for each button, and checks that the WebView
 * loaded url_to_load, which result code each button sets, and whether is_eula_accepted is stored.
 * The decline pass runs first, so the flag is checked as false before the accept pass can set it.
 */
package com.hp.apmagent.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.hp.apmagent.R;
import com.hp.apmagent.testing.AppState;
import com.hp.lhagent.data.security.SecurePreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The service agreement screen (J5): accepting stores it and answers OK, declining answers cancelled. */
@RunWith(RobolectricTestRunner.class)
public class AgentServiceAgreementActivityTest {

    private Application application;

    @Before
    public void setUp() throws Exception {
        application = AppState.restart();
    }

    @Test
    public void acceptStoresTheAgreementAndDeclineDoesNot() {
        AgentServiceAgreementActivity agreement = Robolectric.buildActivity(AgentServiceAgreementActivity.class)
                .setup().get();
        // The agreement text is loaded from the URL in the url_to_load string resource, read here
        // through the WebView's shadow.
        assertEquals(application.getString(R.string.url_to_load),
                shadowOf((android.webkit.WebView) agreement.findViewById(R.id.hp_eula_view)).getLastLoadedUrl());
        agreement.findViewById(R.id.decline_button).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(agreement).getResultCode());
        assertFalse(SecurePreferences.getInstance(application).getBoolean("is_eula_accepted", false));

        // A fresh instance, so the accept result does not mix with the result of the declined one.
        agreement = Robolectric.buildActivity(AgentServiceAgreementActivity.class).setup().get();
        agreement.findViewById(R.id.activate_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(agreement).getResultCode());
        assertTrue(agreement.isFinishing());
        // This is the same key the sign-in flow checks after its EULA dialog is accepted.
        assertTrue(SecurePreferences.getInstance(application).getBoolean("is_eula_accepted", false));
    }
}
