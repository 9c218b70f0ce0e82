/*
 * Backs up the "backup_preferences" shared preferences file through the Android backup framework
 * and, after a restore, passes the restored serial number values to DeviceInfo. onCreate registers
 * the preferences helper that the parent BackupAgentHelper drives during both backup and restore.
 * onRestore lets the parent rewrite the file first, and only then reads the "serialno" and
 * "propserialno" keys from it.
 */
package com.hp.apmagent.security;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;

import com.hp.deviceinfo.DeviceInfo;
import com.hp.util.Logger;

import java.io.IOException;

/**
 * Backup agent for the "backup_preferences" shared preferences. The parent class
 * {@link BackupAgentHelper } uses the backup helper registered in the onCreate function of this
 * class (i.e. SharedPreferencesBackupHelper).
 * <p/>
 * IMPORTANT: This class is strictly not for business logic and is to be used for backup only.
 * <p/>
 */
public class LighthouseBackupAgent extends BackupAgentHelper {

    private static final String TAG = LighthouseBackupAgent.class.getSimpleName();

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
                         ParcelFileDescriptor newState) throws IOException {
        super.onBackup(oldState, data, newState);
        Logger.debug(TAG, "BackupAgent onBackup()");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug(TAG, "BackupAgent onCreate()");
        BackupHelper h = new SharedPreferencesBackupHelper(this, "backup_preferences");
        // The key "id" labels this helper's entities in the backup data set. On restore, data is
        // routed back to the helper registered under the same key, so renaming it would leave
        // earlier backups unrestored.
        addHelper("id", h);
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState)
            throws IOException {
        // Must run before the reads below, because the parent is what rewrites the preferences
        // file from the backup data; reading first would see the file's pre-restore contents.
        super.onRestore(data, appVersionCode, newState);
        Logger.debug(TAG, "BackupAgent onRestore()");
        SharedPreferences backupPreferences = getApplicationContext().getSharedPreferences(
                "backup_preferences", MODE_PRIVATE);
        // Each key is handled on its own. A missing key is only logged and leaves the matching
        // DeviceInfo value unchanged, so one value can be restored without the other.
        if (backupPreferences.contains("serialno")) {
            // Store the restored serial number value.
            String savedSerialNumber = backupPreferences.getString(
                    "serialno", "");
            {
                DeviceInfo.getInstance(this).storeSerialNumber(savedSerialNumber);
            }
        } else {
            Logger.debug(TAG, "BackupAgent backup serial number not available");
        }
        if (backupPreferences.contains("propserialno")) {
            // Store the restored serial number prop value.
            String savedSerialNumberProp = backupPreferences
                    .getString("propserialno", "");
            DeviceInfo.getInstance(this).storePropSerialNumber(savedSerialNumberProp);
        } else {
            Logger.debug(TAG, "BackupAgent backup serial number prop not available");
        }
    }
}
