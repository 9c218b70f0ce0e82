/*
 * Handles package and system broadcasts for the agent. For enrolled or anti-theft devices, package
 * adds and removes that are not part of an update, and package replacements, first update the
 * local app record through handlePackageEvent. They are then forwarded as the
 * "sendSoftwareInventory" action. Every other action is forwarded under its own name, with the
 * original intent attached as EXTRA_INTENT. When the device is in neither state but anti-theft
 * checks are due, only connectivity changes are forwarded, and without the original intent.
 */
package com.hp.apmagent.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;

import com.hp.apmagent.analytics.scheduler.SyncSettings;
import com.hp.apmagent.model.DeviceAppItem;
import com.hp.apmagent.model.Event;
import com.hp.apmagent.service.LighthouseManagerJobIntentService;
import com.hp.apmagent.service.LighthouseManagerService;
import com.hp.apmagent.service.WakefulIntentService;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.util.DateUtils;
import com.hp.util.Logger;
import com.hp.lhagent.data.security.SecurePreferences;

public class LighthouseReceiver extends BroadcastReceiver {
    private final static String TAG = LighthouseReceiver.class.getSimpleName();

    /**
     * Records one package change in the DeviceAppItem store and pushes a "send_device_app_event"
     * event that names the change. Nothing happens when "byod_selection" is true or mobile-app
     * sync is off. The outcome for each action is set by its case below.
     */
    public void handlePackageEvent(Context context, Intent intent) {

        if (!SecurePreferences.getInstance(context).getBoolean(
                "byod_selection", false)) {

            if (!SyncSettings.isMobileAppSyncEnabled(context))
                return;

            // The data of a package broadcast is a package: URI, so getSchemeSpecificPart yields
            // the package name.
            Uri data = intent.getData();
            PackageManager packageManager = context.getPackageManager();
            String eventName = null;

            switch (intent.getAction()) {
                case Intent.ACTION_PACKAGE_ADDED:
                    String packageName = data.getSchemeSpecificPart();
                    PackageInfo packageInfo = null;
                    try {
                        // Flags 0 request only basic info. If the package cannot be found, no row
                        // is inserted, but the device_app_event is still pushed below.
                        packageInfo = packageManager.getPackageInfo(packageName, 0);
                        DeviceAppItem appItem = new DeviceAppItem();
                        appItem.packagename = data.getSchemeSpecificPart();
                        appItem.appname = (String) packageManager.getApplicationLabel(packageInfo.applicationInfo);
                        appItem.packageversion = packageInfo.versionName;
                        // lastUpdateTime is epoch milliseconds; it is stored in DateUtils' compact
                        // UTC form.
                        appItem.updatedate = DateUtils.formatCompactUtc(packageInfo.lastUpdateTime);
                        appItem.status = "application_installed_but_not_sync";
                        appItem.insert(context);
                    } catch (PackageManager.NameNotFoundException e) {
                        Logger.error(TAG, "Error while getting package information." + e.getMessage());
                        e.printStackTrace();
                    }
                    eventName = "device_app_event";

                    break;
                case Intent.ACTION_PACKAGE_REMOVED:
                    String removePackageName = data.getSchemeSpecificPart();
                    DeviceAppItem appItem = DeviceAppItem.restoreContentWithPackageName(context, removePackageName);
                    if (appItem != null) {
                        appItem.status = "application_uninstalled";
                        appItem.update(context);
                    } else
                        return;
                    eventName = "device_app_removed_event";
                    break;
                case Intent.ACTION_PACKAGE_REPLACED:
                    String replacePackageName = data.getSchemeSpecificPart();
                    appItem = DeviceAppItem.restoreContentWithPackageName(context, replacePackageName);
                    if (appItem != null) {
                        try {
                            packageInfo = packageManager.getPackageInfo(replacePackageName, 0);
                            appItem.packageversion = packageInfo.versionName;
                            appItem.updatedate = DateUtils.formatCompactUtc(packageInfo.lastUpdateTime);
                            appItem.status = "application_updated";
                            appItem.update(context);
                            // The replaced case pushes its own event and then returns, so the
                            // shared push at the end never runs for it. A missing record or
                            // missing package pushes nothing.
                            Event.pushEvent(context, "send_device_app_event", "device_app_updated_event");
                        } catch (PackageManager.NameNotFoundException e) {
                            Logger.error(TAG, "Error while getting package information." + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                    return;
                default:
                    return;
            }
            // Reached only by ADDED, and by REMOVED when a record exists, with eventName set by
            // that case.
            Event.pushEvent(context, "send_device_app_event", eventName);
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(TAG, "Into onReceive with action : " + intent.getAction());

        String actionName = intent.getAction();

        if (LighthouseUtils.isEnrolledOrAntiTheftModeOn(context)) {

            // && binds tighter than ||, so the test reads: (ADDED or REMOVED) and not replacing,
            // or REPLACED. The ADDED broadcast that is part of an update (EXTRA_REPLACING true) is
            // skipped here and forwarded under its own name, while the matching REPLACED broadcast
            // is handled.
            if ((actionName.equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED)
                    || actionName.equalsIgnoreCase(Intent.ACTION_PACKAGE_REMOVED))
                    && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
                    || actionName.equalsIgnoreCase(Intent.ACTION_PACKAGE_REPLACED)) {
                // Renaming changes only the forwarded action; handlePackageEvent still switches on
                // the intent's own action.
                actionName = "sendSoftwareInventory";
                handlePackageEvent(context, intent);

            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The original broadcast travels as EXTRA_INTENT so the service can read its data
                // and extras.
                Intent service = new Intent(context, LighthouseManagerJobIntentService.class);
                service.putExtra(Intent.EXTRA_INTENT, intent);
                service.setAction(actionName);
                LighthouseManagerJobIntentService.enqueueWork(context, service);
            } else {
                WakefulIntentService.launchActionWithExtra(context, LighthouseManagerService.class, actionName, intent);
            }

        } else if (LighthouseUtils.shouldCheckForAntiTheft(context)) {

            // validate if the received event is for connectivity change
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(actionName))

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Unlike the enrolled branch, the original intent is not attached here.
                    Intent service = new Intent(context, LighthouseManagerJobIntentService.class);
                    service.setAction(actionName);
                    LighthouseManagerJobIntentService.enqueueWork(context, service);
                } else {
                    WakefulIntentService.launchAction(context, LighthouseManagerService.class, actionName);
                }
        }
    }
}
