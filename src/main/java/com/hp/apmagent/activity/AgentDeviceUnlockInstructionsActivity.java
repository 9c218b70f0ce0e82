/*
 * Shows the device admin's current password policy as a bulleted list and offers a button that
 * asks DeviceSecurityManager to change the admin lock password, closing the screen when that call
 * returns normally. onCreate sets the admin component and the DevicePolicyManager before
 * buildPasswordRequirements reads the policy through both, and the resulting strings feed an
 * ArrayAdapter on the list view. onResume reads the admin component again, hides the requirements
 * block when DevicePolicyUtils reports no password set, and attaches the click listener. The
 * options menu is filled only on debug-signed builds.
 */
package com.hp.apmagent.activity;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.hp.apmagent.LighthouseApplication;
import com.hp.apmagent.R;
import com.hp.apmagent.security.DeviceSecurityManager;
import com.hp.apmagent.utils.DevicePolicyUtils;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.util.ApiException;
import com.hp.util.Logger;

import java.util.ArrayList;

@Deprecated
public class AgentDeviceUnlockInstructionsActivity extends BaseActivity {
    private static String TAG = AgentDeviceUnlockInstructionsActivity.class.getSimpleName();
    private RelativeLayout requirementsLayout;
    private TextView requirementHeader;
    private Button launchButton;
    private ListView requirementsList;
    private Menu optionsMenu;
    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;
    private Toolbar toolbar;

    /**
     * Finishes only if the password change returns normally; an ApiException is logged and the
     * screen stays open with the button still attached.
     */
    View.OnClickListener launchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                DeviceSecurityManager.getInstance(AgentDeviceUnlockInstructionsActivity.this).changeAdminLockPassword();
                finish();
            } catch (ApiException exception) {
                Logger.error(TAG, "MDMException caught: ", exception);
            }
        }
    };

    /**
     * Builds the list lines in a fixed order: the length range, one character-class line, then
     * optional history and wipe-after-failures lines. Every value comes from devicePolicyManager
     * for adminComponent, so both fields must be set before this runs.
     */
    private ArrayList<String> buildPasswordRequirements() {
        String bullet = this.getResources().getString(R.string.bullet);
        ArrayList<String> password_requirement_strings = new ArrayList<String>();

        int min = devicePolicyManager.getPasswordMinimumLength(adminComponent);
        // A minimum of 0 means the policy sets none, and it is shown as 1 so the range never
        // starts at zero; any other value is read again and used as it is.
        if (min == 0) {
            min = 1;
        } else {
            min = devicePolicyManager.getPasswordMinimumLength(adminComponent);
        }
        // The maximum is looked up by password quality rather than by admin component, and it
        // fills the second slot of the length string.
        int max = devicePolicyManager.getPasswordMaximumLength(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);

        int minSymbols = devicePolicyManager.getPasswordMinimumSymbols(adminComponent);
        int minNumbers = devicePolicyManager.getPasswordMinimumNumeric(adminComponent);
        int passwordHistory = devicePolicyManager.getPasswordHistoryLength(adminComponent);
        int failedAttempts = devicePolicyManager.getMaximumFailedPasswordsForWipe(adminComponent);

        Logger.debug(TAG, "minPassLEngth: " + min + "\nmaxPassLength: " + max + "\nminSymbols: " + minSymbols + "\nminNumbers: " + minNumbers + "\npasswordHistory: " + passwordHistory + "\nfailedAttempts: " + failedAttempts);

        // Set a generic minimum and max requirement.
        password_requirement_strings.add(bullet + " " + String.format(this.getResources().getString(R.string.minimum_password_length), min, max));

        // 1 when the policy requires at least one character of that kind, else 0.
        int numLetters = (devicePolicyManager.getPasswordMinimumLetters(adminComponent) > 0) ? 1 : 0;
        int numNumbers = (devicePolicyManager.getPasswordMinimumNumeric(adminComponent) > 0) ? 1 : 0;
        // Because each flag is 0 or 1, ~0 is all ones and ~1 clears bit 0, so ~flag acts as a
        // logical NOT and each & chain below matches one exact combination. Example: letters 0,
        // numbers 1, symbols 1 gives (~0 & 1) & ~1 = 0 for the numbers-only test but (~0 & 1) & 1
        // = 1 for the numbers-and-symbols test.
        int numSymbols = (devicePolicyManager.getPasswordMinimumSymbols(adminComponent) > 0) ? 1 : 0;

        // Numbers and letters and symbols
        if ((numLetters & numNumbers & numSymbols) != 0) {
            Logger.debug(TAG, "Password requires letters, Symbols, and numbers");
            password_requirement_strings.add(bullet + " " + this.getResources().getString(R.string.password_require_all));
        }
        // Numbers and letters but not symbols
        else if ((numLetters & numNumbers & ~numSymbols) != 0) {
            Logger.debug(TAG, "Password requires letters, and numbers but not symbols");
            password_requirement_strings.add(bullet + " " + this.getResources().getString(R.string.password_require_number));

        }
        // Letters and symbols but not numbers
        else if (((~numNumbers & numLetters) & numSymbols) != 0) {
            Logger.debug(TAG, "Password requires letters and symbols but not numbers");
            password_requirement_strings.add(bullet + " " + this.getResources().getString(R.string.password_require_symbol));
        }
        // Letters but not numbers or symbols
        else if ((((~numNumbers & numLetters) & ~numSymbols)) != 0) {
            Logger.debug(TAG, "Password requires letters but not numbers or symbols");
            password_requirement_strings.add(bullet + " " + this.getResources().getString(R.string.password_require_only_letters));
        }
        //numbers but not letters or symbols
        else if (((~numLetters & numNumbers) & ~numSymbols) != 0) {
            Logger.debug(TAG, "Password requires numbers but not letters or symbols");
            password_requirement_strings.add(bullet + " " + this.getResources().getString(R.string.password_require_only_number));
        }
        // numbers and symbols but not letter
        else if (((~numLetters & numNumbers) & numSymbols) != 0) {
            Logger.debug(TAG, "Password requires numbers and symbols but not letters");
            password_requirement_strings.add(bullet + " " + this.getResources().getString(R.string.password_require_only_number_and_symbol));
        }
        //symbols but not letters or numbers
        else if (((~numLetters & numSymbols) & ~numNumbers) != 0) {
            Logger.debug(TAG, "Password requires symbols but not letters or numbers");
            password_requirement_strings.add(bullet + " " + this.getResources().getString(R.string.password_require_only_symbol));
        }
        // no restrictions on password complexity.
        else {
            // Reached only when all three flags are 0, since the seven tests above cover every
            // other combination.
            Logger.debug(TAG, "Password has no restrictions");
            password_requirement_strings.add(bullet + " " + getResources().getString(R.string.password_may_include_all));
        }

        // Only whether a history length is set matters; the count itself is not shown, unlike the
        // wipe threshold below, which is formatted into its string.
        if (passwordHistory > 0) {
            password_requirement_strings.add(bullet + " " + this.getResources().getString(R.string.password_history));
        }

        // A value of 0 means no wipe-after-failures policy, so no line is added.
        if (failedAttempts > 0) {
            password_requirement_strings.add(bullet + " " + String.format(this.getResources().getString(R.string.failed_unlocks_notice), failedAttempts));
        }

        Logger.debug(TAG, "password_requirement_strings: " + password_requirement_strings.toString());
        return password_requirement_strings;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password);

        // Must be assigned before buildPasswordRequirements runs at the end of this method,
        // because every policy query there passes it.
        adminComponent = LighthouseApplication.receiverComponent;

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setLogo(R.drawable.lh_logo_wide);
        toolbar.setTitle("");
        toolbar.setSubtitle("");
        setSupportActionBar(toolbar);

        // Also needed before the adapter is built below; the list content is computed once here
        // and is not rebuilt in onResume.
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        requirementsList = (ListView) findViewById(R.id.password_requirements_list);
        requirementsList.setAdapter(new ArrayAdapter<String>(this, R.layout.change_password_list_item, this.buildPasswordRequirements()));

        // These views are only looked up here; onResume, which runs after onCreate, uses them.
        requirementHeader = (TextView) findViewById(R.id.password_requirement_header);
        requirementsLayout = (RelativeLayout) findViewById(R.id.requirements_layout);
        launchButton = (Button) findViewById(R.id.launch_password);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returning true shows the menu, so only debug-signed builds get one; returning false
        // leaves the activity without an options menu.
        optionsMenu = menu;

        final Context appContext = this.getApplicationContext();
        final boolean isDebugable = LighthouseUtils.isAndroidDebugSigned(appContext);

        // Build the menu if we are in debug
        if (isDebugable) {
            getMenuInflater().inflate(R.menu.material_test, this.optionsMenu);

            // Add in the server url
            this.optionsMenu.add(Menu.NONE, Menu.FIRST, Menu.FIRST, LighthouseUtils.getServerUrl(appContext));
            // Add in the app version
            PackageManager manager = this.getPackageManager();
            PackageInfo info;
            try {
                // The ids Menu.FIRST and Menu.FIRST + 1 also set the order, so the server URL item
                // sits above the version item. A missing package entry only drops the version
                // item, and the menu is still shown.
                info = manager.getPackageInfo(getPackageName(), 0);
                this.optionsMenu.add(Menu.NONE, Menu.FIRST + 1, Menu.FIRST + 1, String.format(this.getResources().getString(R.string.app_version), info.versionName));
            } catch (final PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        } else {
            return false;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // No item is handled here; every selection, including the debug items, goes to the base
        // class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        adminComponent = LighthouseApplication.receiverComponent;

        // With no password set, the requirements block is hidden; the launch listener is still
        // attached below.
        if (!DevicePolicyUtils.isPasswordSet(getApplicationContext())) {
            requirementsLayout.setVisibility(View.GONE);
        }

        launchButton.setOnClickListener(launchClickListener);
    }
}
