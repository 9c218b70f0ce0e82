/*
 * Shown by the splash when the phone-state permission was denied with "never ask again": the
 * agent cannot identify the device without it, and the system no longer asks. The screen says so,
 * and its button opens the app's page in the system settings, where the permission can be
 * allowed.
 */
package com.hp.apmagent.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.hp.apmagent.R;

public class PermissionMissingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_missing);

        findViewById(R.id.open_app_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null)));
                finish();
            }
        });
    }
}
