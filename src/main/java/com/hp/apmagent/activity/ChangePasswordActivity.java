/*
 * Leads the user to the system screen that the device's policies call for: the encryption screen
 * for the "launchEncryptionActivity" action (encryption notification), otherwise the screen that
 * sets a new lock-screen password (password expiring or expired notifications, the unlock
 * instructions, the admin receiver's expired-password callback); it then finishes. A device that
 * the server no longer authorises (unauthorized notification) has no password to set: the screen
 * then only says so.
 */
package com.hp.apmagent.activity;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.hp.apmagent.R;
import com.hp.util.Logger;

public class ChangePasswordActivity extends BaseActivity {
    private static final String TAG = ChangePasswordActivity.class.getSimpleName();
    private static final String EXTRA_EXPIRED = "expired";
    private static final String EXTRA_UNAUTHORIZED = "unauthorized";

    /**
     * expired: true when the password has expired, false when it expires soon.
     */
    public static Intent createIntent(Context context, boolean expired) {
        return new Intent(context, ChangePasswordActivity.class).putExtra(EXTRA_EXPIRED, expired);
    }

    public static Intent createUnauthorizedIntent(Context context) {
        return new Intent(context, ChangePasswordActivity.class).putExtra(EXTRA_UNAUTHORIZED, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getBooleanExtra(EXTRA_UNAUTHORIZED, false)) {
            new AlertDialog.Builder(this).setMessage(R.string.unauthorized_device_title)
                    .setPositiveButton(R.string.ok, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    }).show();
            return;
        }

        String action = "launchEncryptionActivity".equals(getIntent().getAction())
                ? DevicePolicyManager.ACTION_START_ENCRYPTION : DevicePolicyManager.ACTION_SET_NEW_PASSWORD;
        Logger.debug(TAG, "Opening " + action + ", password expired: "
                + getIntent().getBooleanExtra(EXTRA_EXPIRED, false));
        startActivity(new Intent(action));
        finish();
    }
}
