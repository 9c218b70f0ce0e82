/*
 * Checks and requests the READ_PHONE_STATE runtime permission; requestPermission only prompts when
 * hasPermission reports it missing.
 */
package com.hp.apmagent.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

public class PhoneStatePermission {

    public static void requestPermission(Activity activity) {
        if(!hasPermission(activity)) {
            // The outcome arrives in the activity's onRequestPermissionsResult with request code
            // 1001.
            ActivityCompat.requestPermissions(activity, new String[] {
                    Manifest.permission.READ_PHONE_STATE
            }, 1001);
        }
    }

    public static boolean hasPermission(Context context) {
        // Runtime permissions only apply from Marshmallow on
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23 the permission is granted at install, so it always counts as held.
            return true;
        } else {
            // Check if Android allowed access to the permissions requested.
            int readPermissionState = context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE);
            if(readPermissionState == PackageManager.PERMISSION_GRANTED) {
                return  true;
            }
        }
        return false;
    }

}
