/*
 * Builds the description of this device that registration sends under "device": make, model,
 * architecture, serial, name and type, the operating system, the agent's version and push key,
 * and the ownership and anti-theft flags from the agent's state.
 */
package com.hp.apmagent.device;

import android.content.Context;
import android.os.Build;

import com.hp.apmagent.model.DeviceProperties;
import com.hp.apmagent.model.OSProperties;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.apmagent.utils.StoragePaths;
import com.hp.common.device.DeviceManager;
import com.hp.lhagent.data.security.SecurePreferences;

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

    public DeviceProperties getDeviceProperties2() {
        com.hp.deviceinfo.DeviceInfo deviceInfo = com.hp.deviceinfo.DeviceInfo.getInstance(context);
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        DeviceProperties properties = new DeviceProperties();
        properties.setMake(Build.MANUFACTURER);
        properties.setModel(Build.MODEL);
        properties.setArch(System.getProperty("os.arch"));
        properties.setSerial(DeviceManager.getInstance(context).getDeviceSerialNo());
        properties.setDeviceName(deviceInfo.getDeviceName());
        properties.setDeviceType(deviceInfo.getDeviceType());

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
