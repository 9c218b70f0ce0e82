/*
 * Answers questions about this device and its signed-in session: the session built from the
 * agent's stored sign-in (used for the unique device id), the device name and type, and the serial
 * number store kept by com.hp.common.device.DeviceManager, and the device description that
 * registration sends. storeFreshEnrollment records that a new enrollment has started from this
 * device.
 */
package com.hp.deviceinfo;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.hp.apmagent.model.DeviceProperties;
import com.hp.apmagent.model.OSProperties;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.apmagent.utils.StoragePaths;
import com.hp.common.device.DeviceManager;
import com.hp.lhagent.data.security.SecurePreferences;
import com.hp.model.SessionSettings;

public class DeviceInfo {

    private static DeviceInfo instance;

    private final Context context;

    private DeviceInfo(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DeviceInfo getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfo(context);
        }
        return instance;
    }

    /**
     * The current session: the signed-in e-mail as user id, the device token as access token and
     * the sign-in token as refresh token; fields stay null while nothing is stored.
     */
    public SessionSettings getDeviceInfo() {
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        SessionSettings session = new SessionSettings();
        session.setUserId(preferences.getString("login_email", null));
        session.setAccessToken(preferences.getString("token", null));
        session.setRefreshToken(preferences.getString("authentication_token", null));
        session.setLoggedIn(session.getAccessToken() != null && session.getRefreshToken() != null);
        return session;
    }

    public boolean hasStoredSerialNumber() {
        return DeviceManager.getInstance(context).hasStoredSerialNumber();
    }

    public void storeSerialNumber(String serialNumber) {
        DeviceManager.getInstance(context).storeSerialNumber(serialNumber);
    }

    public void storePropSerialNumber(String serialNumber) {
        DeviceManager.getInstance(context).storePropSerialNumber(serialNumber);
    }

    /**
     * "tablet" for large screens, "phone" otherwise.
     */
    public String getDeviceType() {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "tablet" : "phone";
    }

    /**
     * The name the user gave the device, or its model when none is set.
     */
    public String getDeviceName() {
        String name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        return TextUtils.isEmpty(name) ? Build.MODEL : name;
    }

    public void storeFreshEnrollment(boolean freshEnrollment) {
        SecurePreferences.getInstance(context).openEditor().putBoolean("fresh_enrollment", freshEnrollment).commit();
    }

    /**
     * The description of this device that registration sends under "device": make, model,
     * architecture, serial, name and type, the operating system, the agent's version and push key,
     * and the ownership and anti-theft flags from the agent's state.
     */
    public DeviceProperties getDeviceProperties() {
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        DeviceProperties properties = new DeviceProperties();
        properties.setMake(Build.MANUFACTURER);
        properties.setModel(Build.MODEL);
        properties.setArch(System.getProperty("os.arch"));
        properties.setSerial(DeviceManager.getInstance(context).getDeviceSerialNo());
        properties.setDeviceName(getDeviceName());
        properties.setDeviceType(getDeviceType());

        OSProperties os = new OSProperties();
        os.setOsVendor(Build.BRAND);
        os.setOsVersion(Build.VERSION.RELEASE);
        os.setOSName(StoragePaths.osName);
        properties.setOSProperties(os);

        properties.setClientVersion(LighthouseUtils.getPackageVersionName(context, context.getPackageName()));
        properties.setPushKey(LighthouseUtils.getCachedRegistrationId(context));
        properties.setmByodSelection(preferences.getBoolean("byod_selection", false));
        properties.setATMode(LighthouseUtils.isAntiTheftModeOn(context));
        properties.setATModeSupport(String.valueOf(LighthouseUtils.isAntiTheftModeSupported(context)));
        return properties;
    }
}
