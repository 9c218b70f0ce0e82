/*
 * The sign-in screen. Under a fixed header whose sub-header (sign_in_sub) carries the errors, it
 * shows one fragment at a time: the sign-in options, then the e-mail form, or the ownership choice
 * (stored under byod_selection) and the PIN form. A sign-in runs the enrolment that
 * jobs/DeviceManager offers, one step after the other: user region (its URL becomes the server
 * URL), sign-in with the API version check, device registration, provisioning. Each step's result
 * comes back on its own JobStatusAdapter channel, on the command queue's thread. Meanwhile the
 * progress fragment shows; at the end the EULA dialog (when not accepted yet) and the success
 * fragment, which asks for location (request 99), or the form again with the error. A debug
 * sign-in opens the debug settings instead. UMCReceiver's payload starts this screen with a PIN,
 * which signs in at once.
 */
package com.hp.apmagent.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.hp.apmagent.R;
import com.hp.apmagent.debug.BackgroundLocationDialog;
import com.hp.apmagent.debug.ByodFragment;
import com.hp.apmagent.debug.DebugFragment;
import com.hp.apmagent.debug.EulaDialog;
import com.hp.apmagent.debug.LocationServicesFragment;
import com.hp.apmagent.debug.LoginSelectFragment;
import com.hp.apmagent.debug.LoginSuccessFragment;
import com.hp.apmagent.debug.ProgressFragment;
import com.hp.apmagent.debug.UseEmailFragment;
import com.hp.apmagent.debug.UsePinFragment;
import com.hp.apmagent.jobs.DeviceManager;
import com.hp.apmagent.jobs.JobStatusAdapter;
import com.hp.apmagent.model.AnalyticsData;
import com.hp.apmagent.model.User;
import com.hp.apmagent.utils.ErrorMessages;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.apmagent.utils.auth.AuthType;
import com.hp.apmagent.utils.auth.VerificationMethod;
import com.hp.lhagent.data.security.SecurePreferences;
import com.hp.util.ApiException;
import com.hp.util.Logger;
import com.hp.util.UnknownApiException;

public class AgentLoginActivity extends BaseActivity implements LoginSelectFragment.LoginSelectListener,
        UseEmailFragment.EmailSignInListener, UsePinFragment.PinSignInListener {
    private static final String TAG = AgentLoginActivity.class.getSimpleName();

    private TextView signInSub;
    private DeviceManager deviceManager;
    /**
     * Set once the success screen has asked for location, so that it asks at most once.
     */
    private boolean loginCancelled = false;
    /**
     * The user and analytics of the sign-in under way; results that arrive while none is under
     * way (e.g. a later job fetch or re-provisioning) are not this screen's.
     */
    private User user;
    private AnalyticsData analyticsData;

    /**
     * The results jobs/DeviceManager relays from EnrollmentManager, the first argument 1 on
     * success; registration also reports an anti-theft sign-in. A job fetch and a job result are
     * not sign-in steps.
     */
    private final JobStatusAdapter enrolment = new JobStatusAdapter() {
        @Override
        public void onUserRegionResult(int success, ApiException result, String regionUrl) {
            if (next(success, result)) {
                LighthouseUtils.setServerUrl(AgentLoginActivity.this, regionUrl);
                deviceManager.signIn(user);
            }
        }

        @Override
        public void onSignInResult(int success, ApiException result) {
            if (next(success, result)) {
                deviceManager.registerDevice(null, analyticsData);
            }
        }

        @Override
        public void onRegistrationResult(int success, ApiException result) {
            if (next(success, result)) {
                deviceManager.doProvisioning(true);
            }
        }

        @Override
        public void onProvisioningResult(int success, ApiException result) {
            if (next(success, result)) {
                user = null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onEnrolled();
                    }
                });
            }
        }
    };

    /**
     * True when a sign-in is under way and its step succeeded; a failed step ends the sign-in and
     * shows its error.
     */
    private boolean next(int success, final ApiException result) {
        if (user == null) {
            return false;
        }
        if (success == 1) {
            return true;
        }
        user = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSupportFragmentManager().popBackStack();
                // The server's error text; without one, ErrorMessages' text for the HTTP status
                // (401, or the status a failed reply carries), else for the code.
                String message = result.getMessage();
                int code = result instanceof UnknownApiException ? 401
                        : result.getData() instanceof Integer ? (Integer) result.getData() : result.getCode();
                signInSub.setText(TextUtils.isEmpty(message)
                        ? ErrorMessages.getErrorMessage(AgentLoginActivity.this, code) : message);
            }
        });
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agent_login);
        setSupportActionBar((Toolbar) findViewById(R.id.app_bar));
        signInSub = (TextView) findViewById(R.id.sign_in_sub);

        deviceManager = DeviceManager.getInstance(this);
        deviceManager.addListener(enrolment);

        if (savedInstanceState == null) {
            showFragment(new LoginSelectFragment(), false);
            // The enrolment payload's PIN (UMCReceiver)
            String pin = getIntent().getStringExtra("pin");
            if (getIntent().getBooleanExtra("kme", false) && !TextUtils.isEmpty(pin)) {
                onPinSignIn(pin, false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        deviceManager.removeListener(enrolment);
        super.onDestroy();
    }

    /**
     * DebugFragment retitles item 4 with the server it applies.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (LighthouseUtils.shouldShowServerInMenu(this)) {
            menu.add(Menu.NONE, 4, Menu.NONE, LighthouseUtils.getServerUrl(this));
        }
        return super.onCreateOptionsMenu(menu);
    }

    private void showFragment(Fragment fragment, boolean addToBackStack) {
        if (addToBackStack) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment)
                    .addToBackStack(null).commitAllowingStateLoss();
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onUseEmail() {
        showFragment(new UseEmailFragment(), true);
    }

    /**
     * The options list offers no single sign-on (see LoginOptions).
     */
    @Override
    public void onUseSso() {
        Logger.debug(TAG, "Single sign-on is not offered");
    }

    /**
     * From the options the PIN path first asks who owns the device; the ownership screen's next
     * button stores the choice and leads to the PIN form.
     */
    @Override
    public void onUsePin() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (shown instanceof ByodFragment) {
            SecurePreferences.getInstance(this).openEditor()
                    .putBoolean("byod_selection", ((ByodFragment) shown).personalOwner).commit();
            showFragment(new UsePinFragment(), true);
        } else {
            showFragment(new ByodFragment(), true);
        }
    }

    @Override
    public void onSignIn(String username, String password, boolean debug) {
        User emailUser = new User();
        emailUser.setEmail(username);
        emailUser.setPassword(password);
        emailUser.setAuthority(AuthType.LIGHTHOUSE.getPath());
        signIn(emailUser, VerificationMethod.EMAIL, debug);
    }

    @Override
    public void onPinSignIn(String enteredPin, boolean debug) {
        User pinUser = new User();
        pinUser.setPassword(enteredPin);
        pinUser.setAuthority(AuthType.PIN.getPath());
        signIn(pinUser, VerificationMethod.ONE_TIME_PIN, debug);
    }

    private void signIn(User newUser, VerificationMethod method, boolean debug) {
        if (debug) {
            Bundle arguments = new Bundle();
            arguments.putBoolean("debug_mode", true);
            DebugFragment debugFragment = new DebugFragment();
            debugFragment.setArguments(arguments);
            showFragment(debugFragment, true);
            return;
        }
        signInSub.setText("");
        showFragment(new ProgressFragment(), true);
        analyticsData = new AnalyticsData();
        analyticsData.setDeviceEnrollmentMethod(method.getLabel());
        analyticsData.setAppVersion(LighthouseUtils.getPackageVersionName(this, getPackageName()));
        user = newUser;
        deviceManager.getUserRegion(user);
    }

    private void onEnrolled() {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (SecurePreferences.getInstance(this).getBoolean("is_eula_accepted", false)) {
            onEulaAccepted();
        } else {
            new EulaDialog().show(getSupportFragmentManager(), "eula");
        }
    }

    /**
     * The success screen asks for location; from Android Q on the background location comes with
     * it, and the bottom sheet says why and what to choose.
     */
    public void onEulaAccepted() {
        showFragment(new LoginSuccessFragment(), false);
        if (!loginCancelled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                && !BackgroundLocationDialog.isDialogShown()) {
            new BackgroundLocationDialog().show(getSupportFragmentManager(), "background_location");
        }
    }

    public boolean isLoginCancelled() {
        return loginCancelled;
    }

    public void setLoginCancelled(boolean loginCancelled) {
        this.loginCancelled = loginCancelled;
    }

    /**
     * The location the success screen asked for (99) is of no use while location is off.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 99 && !LighthouseUtils.isLocationEnabled(this)) {
            showFragment(new LocationServicesFragment(), false);
        }
    }
}
