/*
 * Builds device inventory data for the agent: a list of user-installed packages with their install
 * paths, dates and versions, and a best-effort hardware serial number. getInstalledSoftware works
 * only from the given Context's PackageManager. getSerialNumber reads the application context and
 * chooses a source by API level, reusing a serial stored in DeviceManager and storing any new real
 * value it reads. Both methods are static and keep no state of their own.
 */
package com.hp.apmagent.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.hp.apmagent.LighthouseApplication;
import com.hp.apmagent.model.SoftwareInventoryItem;
import com.hp.common.device.DeviceManager;
import com.hp.util.DateUtils;
import com.hp.util.Logger;

import java.io.File;
import java.util.ArrayList;

public class DeviceUtils {


    private static String TAG = DeviceUtils.class.getSimpleName();


    public static ArrayList<SoftwareInventoryItem> getInstalledSoftware(Context context) {
        final PackageManager pm = context.getPackageManager();

        // The flag also asks for packages whose data is still present after uninstall; the result
        // is wrapped in a new ArrayList before filtering.
        ArrayList<PackageInfo> packages = new ArrayList<PackageInfo>(pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES));
        ArrayList<SoftwareInventoryItem> softwareItemArrayList = new ArrayList<SoftwareInventoryItem>();


        for (PackageInfo packageInfo : packages) {
            if (packageInfo.applicationInfo.sourceDir != null) {
                // Any sourceDir containing "/system" anywhere is skipped, so system-image packages
                // never appear; a package with a null sourceDir is skipped too.
                if (!packageInfo.applicationInfo.sourceDir.contains("/system")) {

                    SoftwareInventoryItem softwareInventoryItem = new SoftwareInventoryItem();
                    softwareInventoryItem.package_name = packageInfo.packageName;
                    // publisher is filled with the package name as well.
                    softwareInventoryItem.publisher = packageInfo.packageName;

                    //Calculate base apk location
                    File sourceLoc = new File(packageInfo.applicationInfo.sourceDir);
                    // install_location is the grandparent of the APK path: for
                    // "/data/app/com.example-1/base.apk" the parent is "/data/app/com.example-1"
                    // and the stored value is "/data/app".
                    sourceLoc = new File(sourceLoc.getParent());
                    softwareInventoryItem.install_location = sourceLoc.getParent();

                    softwareInventoryItem.install_date = DateUtils.formatIsoUtc(packageInfo.firstInstallTime);
                    softwareInventoryItem.last_update = DateUtils.formatIsoUtc(packageInfo.lastUpdateTime);
                    softwareInventoryItem.version = packageInfo.versionName;
                    // store_version holds the integer versionCode as text, while version holds the
                    // display versionName.
                    softwareInventoryItem.store_version = String.valueOf(packageInfo.versionCode);
                    softwareInventoryItem.name = pm.getApplicationLabel(packageInfo.applicationInfo).toString();
                    softwareItemArrayList.add(softwareInventoryItem);

                }
            }
        }
        return softwareItemArrayList;
    }



    public static String getSerialNumber()
    {
        String serial = "unknown";
        try {
            Context app = LighthouseApplication.getAppContext();

            // From API 29 the result comes straight from DeviceIdHelper, bypassing the stored
            // value and never storing it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return DeviceIdHelper.getDeviceSerial(LighthouseApplication.getAppContext());
            }

            // Below API 29 a previously stored serial wins, so Build is only consulted until one
            // real value has been stored.
            if (DeviceManager.getInstance(app).hasStoredSerialNumber())
                return DeviceManager.getInstance(app).getStoredSerialNumber();

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            {
                Logger.log(TAG, "Serial number from Build#getSerial");
                int readPermissionState = ActivityCompat.checkSelfPermission(app, (Manifest.permission.READ_PHONE_STATE));
                // Without READ_PHONE_STATE on API 26 and later, the DeviceManager value is
                // returned directly and is not stored.
                if(readPermissionState != PackageManager.PERMISSION_GRANTED)
                    return DeviceManager.getInstance(app).getDeviceSerialNo();
                else {
                    serial = android.os.Build.getSerial();

                }
            } else {
                Logger.log(TAG, "Serial number read from Build#SERIAL");
                serial = android.os.Build.SERIAL;
            }
            // Only a non-empty value other than "unknown" (in any case) is persisted, so a failed
            // read is tried again on the next call.
            if (!serial.equalsIgnoreCase("unknown") && !TextUtils.isEmpty(serial))
                DeviceManager.getInstance(app).storeSerialNumber(serial);
            Logger.log(TAG, "Serial number value in device utils "+serial);
        }catch(Exception e) {

            e.printStackTrace();
            Logger.log(TAG, "Serial number from Exception");
            // Any exception, including one from storing, makes the result "unknown" even if a
            // serial had already been read.
            serial = "unknown";
        }
        return serial;
    }
}
