/*
 * Keeps the device serial number in the "backup_preferences" file, which LighthouseBackupAgent
 * backs up and restores: "serialno" holds the serial read from the platform and "propserialno" the
 * one restored from a backup. getDeviceSerialNo answers from them when the platform serial cannot
 * be read. Also gives the platform's Android ID.
 */
package com.hp.common.device;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

public class DeviceManager {

    private static DeviceManager instance;

    private final Context context;
    private final SharedPreferences preferences;

    private DeviceManager(Context context) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences("backup_preferences", Context.MODE_PRIVATE);
    }

    public static synchronized DeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceManager(context);
        }
        return instance;
    }

    public boolean hasStoredSerialNumber() {
        return !TextUtils.isEmpty(getStoredSerialNumber());
    }

    public String getStoredSerialNumber() {
        return preferences.getString("serialno", "");
    }

    public void storeSerialNumber(String serialNumber) {
        store("serialno", serialNumber);
    }

    public void storePropSerialNumber(String serialNumber) {
        store("propserialno", serialNumber);
    }

    private void store(String key, String value) {
        preferences.edit().putString(key, value).apply();
        new BackupManager(context).dataChanged();
    }

    /**
     * The stored serial, else the one restored from a backup, else "unknown".
     */
    public String getDeviceSerialNo() {
        if (hasStoredSerialNumber()) {
            return getStoredSerialNumber();
        }
        String propSerial = preferences.getString("propserialno", "");
        return TextUtils.isEmpty(propSerial) ? "unknown" : propSerial;
    }

    public String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
