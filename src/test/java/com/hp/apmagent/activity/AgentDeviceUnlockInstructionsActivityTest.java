/*
 * Sets up a device policy with the agent's receiver as active admin, then follows
 * AgentDeviceUnlockInstructionsActivity from its requirements list through its launch button into
 * ChangePasswordActivity. The test checks that the list ends with the password-history rule, that
 * the button finishes the instructions screen and starts ChangePasswordActivity, and that this
 * activity passes on to the system's new-password action and finishes itself.
 */
package com.hp.apmagent.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.hp.apmagent.LighthouseApplication;
import com.hp.apmagent.R;
import com.hp.apmagent.testing.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Unlock instructions and password change (J8): the policy's rules, then the system's password screen. */
@RunWith(RobolectricTestRunner.class)
public class AgentDeviceUnlockInstructionsActivityTest {

    private Application application;

    @Before
    public void setUp() throws Exception {
        application = AppState.restart();
    }

    @Test
    public void listsThePasswordRulesAndLeadsToTheSystemPasswordScreen() {
        DevicePolicyManager policies = (DevicePolicyManager) application.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The receiver is made active admin through the shadow first, because DevicePolicyManager
        // accepts the policy setters below only for an active admin.
        shadowOf(policies).setActiveAdmin(LighthouseApplication.receiverComponent);
        policies.setPasswordQuality(LighthouseApplication.receiverComponent, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
        // With a history length set, the test expects the history rule as the last entry in the
        // list.
        policies.setPasswordHistoryLength(LighthouseApplication.receiverComponent, 3);

        AgentDeviceUnlockInstructionsActivity instructions =
                Robolectric.buildActivity(AgentDeviceUnlockInstructionsActivity.class).setup().get();
        ListView rules = instructions.findViewById(R.id.password_requirements_list);
        assertTrue(rules.isShown());
        // Each list entry is the rule text after a bullet and a space.
        assertEquals("\u2022 " + application.getString(R.string.password_history),
                rules.getAdapter().getItem(rules.getAdapter().getCount() - 1));

        instructions.findViewById(R.id.launch_password).performClick();
        assertTrue(instructions.isFinishing());
        Intent change = shadowOf(application).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), change.getComponent().getClassName());
        // ChangePasswordActivity is built with the intent it was started with, as the app started
        // it.
        ChangePasswordActivity password = Robolectric.buildActivity(ChangePasswordActivity.class, change).setup().get();
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(password).getNextStartedActivity().getAction());
        assertTrue(password.isFinishing());
    }
}
