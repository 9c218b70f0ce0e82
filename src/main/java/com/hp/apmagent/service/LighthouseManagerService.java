/*
 * Runs the agent's background work on a wakeful intent service. completeRequest reads the action
 * of each request and, for most actions, the intent wrapped in EXTRA_INTENT, then hands off to one
 * private handler. Most actions run only when the package name matches or the device admin
 * receiver is active; boot and connectivity changes are always handled. Handlers share state
 * through SecurePreferences keys such as locked_by_admin and deviceName and through AgentPrefs
 * timestamps, and they report to the server by pushing named events. An admin lock is shown by
 * starting LockOverlayService and is closed by onUserPresent.
 */
package com.hp.apmagent.service;

import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.hp.apmagent.LighthouseApplication;
import com.hp.apmagent.activity.AgentDeviceUnlockInstructionsActivity;
import com.hp.apmagent.device.DeviceManager2;
import com.hp.apmagent.device.DeviceManager;
import com.hp.apmagent.device.SecurityPolicyCommands;
import com.hp.apmagent.model.Event;
import com.hp.apmagent.model.SoftwareInventoryItem;
import com.hp.apmagent.model.lpolicy.AppCatalogItem;
import com.hp.apmagent.network.ApiClient;
import com.hp.apmagent.pinning.DeviceLocationReporter;
import com.hp.apmagent.utils.AgentPrefs;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.apmagent.utils.NotificationHelper;
import com.hp.util.DateUtils;
import com.hp.util.Logger;
import com.hp.lhagent.data.security.PersistKeystore;
import com.hp.lhagent.data.security.SecurePreferences;

import java.security.PublicKey;
import java.util.concurrent.TimeUnit;

/**
 * Lighthouse manager service. Handles the agent actions delivered through
 * the wakeful intent service.
 */
public class LighthouseManagerService extends WakefulIntentService {
    private final static String logTag = LighthouseManagerService.class.getSimpleName();

    /**
     * Empty constructor
     */
    public LighthouseManagerService() {
        // IntentService uses this name for its worker thread.
        super(LighthouseManagerService.logTag);
    }

    /**
     * Sends the update event
     */
    private synchronized void sendUpdateEvent() {
        // synchronized makes the read, compare and write of the last event time one step per
        // instance, so two calls cannot both send the full heartbeat. Nothing is sent unless the
        // device is enrolled or anti-theft mode is on.
        Context context = getApplicationContext();

        if (LighthouseUtils.isEnrolledOrAntiTheftModeOn(context)) {
            long lastEvent = AgentPrefs.getDeviceEvent(context);
            Logger.debug(LighthouseManagerService.logTag, "EventDebugger - sendUpdateEvent() " +
                    "LastDeviceChangedTime " + lastEvent + " Current Time " + System.currentTimeMillis());
            Logger.debug(LighthouseManagerService.logTag, "EventDebugger - sendUpdateEvent() " +
                                "StorageDelayTime " + AgentPrefs.getStorageEventDelay(context));
            // The full heartbeat is sent only once the storage delay, less a 10 second margin, has
            // passed since the last one. Example: a 15 minute delay and a last event at T give a
            // bound of T + 900000 - 10000 = T + 890000 ms. At T + 891000 the full event goes out
            // and the time moves to now. At T + 600000 the lighter event goes out and the time
            // stays, so the window is not pushed back. A delay of 0 puts the bound 10 seconds
            // before the last event, so any later call qualifies.
            if (lastEvent + ((TimeUnit.MINUTES.toMillis(AgentPrefs.getStorageEventDelay(context))) - TimeUnit.SECONDS.toMillis(10)) < System.currentTimeMillis()) {
                AgentPrefs.setDeviceEvent(context, System.currentTimeMillis());
                Event.pushEvent(this, "trigger_heartbeat", "DeviceChangedEvent");
                Logger.debug(LighthouseManagerService.logTag, "EventDebugger - sendUpdateEvent() Sending Heartbeat Event");
            } else {
                Event.pushEvent(this, "trigger_heartbeat_without_storage", "DeviceChangedEvent");
                Logger.debug(LighthouseManagerService.logTag, "EventDebugger - sendUpdateEvent() Sending without storage heartbeat Event");
            }
        }
    }

    /**
     * Handles a device name change
     *
     * @param deviceName
     */
    private void onDeviceNameChanged(String deviceName) {
        SecurePreferences secureMap = SecurePreferences.getInstance(getApplicationContext());

        String currentName = secureMap.getString("deviceName", "");

        // If the name matches the stored one, the method returns without writing or sending, so
        // repeated broadcasts of the same name cost nothing. The first name seen differs from the
        // default empty string and does send an event.
        if (TextUtils.equals(currentName, deviceName)) {
            return;
        }

        // The new name is stored before the event is sent, so the next comparison sees it; apply
        // writes asynchronously.
        secureMap.openEditor().putString("deviceName", deviceName).apply();
        Logger.info(LighthouseManagerService.logTag, "EventDebugger - Device Update Event from device name changed event");
        sendUpdateEvent();
    }

    /*
     * To maintain history of location
     */
    private void sendLocationUpdateEvent() {
        Logger.debug(logTag, "EventDebugger - sendLocationUpdateEvent() Sending Location Updates");
        // A location event needs all four: enrolled or anti-theft, not in BYOD mode, location
        // tracking turned on by policy, and location services on.
        if (LighthouseUtils.isEnrolledOrAntiTheftModeOn(getApplicationContext())) {
            SecurePreferences secureMap = SecurePreferences.getInstance(this);
            boolean isByodMode = secureMap.getBoolean("byod_selection", false);
            if (!isByodMode && LighthouseUtils.isLocationTrackingEnabled(getApplicationContext())) {
                if (LighthouseUtils.isLocationEnabled(getApplicationContext())) {
                    Logger.debug(logTag, "EventDebugger - sendLocationUpdateEvent() Push Event fired");
                    Event.pushEvent(this, "trigger_update_location", "UpdateDeviceLocation");
                }
            }
        }

    }

    private void handlePendingIntentResult(Intent result) {
        Logger.debug(logTag, "return from pending intent. Send the result to eventimpl");
        // Receives the whole request intent, not the wrapped EXTRA_INTENT.
        DeviceManager deviceManager = DeviceManager.getInstance(getApplicationContext());
        deviceManager.onLocationIntent(result);
    }

    private void checkLocationStatus() {
        Logger.debug(logTag, "Checking status of location");
        DeviceManager2.getInstance(getApplicationContext()).checkLocationRequest();
    }

    /**
     * Reports this app as replaced when its installed version, store version or
     * last update time differs from the stored inventory item.
     */
    private synchronized void sendSelfAppUpgradeEvent(Intent intent) {
        Logger.warn(logTag, "sendSelfAppUpgradeEvent {");

        Context context = getApplicationContext();
        String packageName = context.getPackageName();
        // Null when this app has no stored inventory item; then nothing is compared and nothing is
        // sent.
        SoftwareInventoryItem oSoftwareInventoryItem = SoftwareInventoryItem.restoreContentWithPackageName(context, packageName);
        if (oSoftwareInventoryItem != null) {
            Logger.warn(logTag, "sendSelfAppUpgradeEvent { deviceAppItem found");

            PackageInfo packageInfo = null;
            try {
                packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);

                String sVersion = packageInfo.versionName;
                // The install time and version code are turned into strings so they can be
                // compared directly with the stored last_update and store_version fields.
                String sLastupdateDate = DateUtils.formatIsoUtc(packageInfo.lastUpdateTime);
                String sStoreVersion = String.valueOf(packageInfo.versionCode);

                // A difference in any one of the three fields, ignoring case, counts as an
                // upgrade; an unchanged install leaves the item alone.
                boolean processUpgrade = !(sVersion.equalsIgnoreCase(oSoftwareInventoryItem.version) &&
                        sStoreVersion.equalsIgnoreCase(oSoftwareInventoryItem.store_version) &&
                        sLastupdateDate.equalsIgnoreCase(oSoftwareInventoryItem.last_update));

                Logger.warn(logTag, "sendSelfAppUpgradeEvent current :" + oSoftwareInventoryItem.version + " ," + oSoftwareInventoryItem.store_version + ", " + oSoftwareInventoryItem.last_update);
                Logger.warn(logTag, "sendSelfAppUpgradeEvent New :" + sVersion + " ," + sStoreVersion + ", " + sLastupdateDate);

                if (processUpgrade) {
                    // A new intent with the self-replaced action, so that onSoftwareInventoryChanged
                    // takes its own-package branch; the passed intent is null when no broadcast
                    // was wrapped.
                    intent = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED);
                    onSoftwareInventoryChanged(intent);
                }
            } catch (Exception e) {
                // Any exception in the block, from the package lookup, a null version name or the
                // inventory update, is logged here and the method just returns.
                Logger.warn(logTag, "Error while getting package information."+ e.getMessage());
                e.printStackTrace();
            }
        }
        Logger.warn(logTag, "sendSelfAppUpgradeEvent }");
    }

    private void onLocationTimeout() {
        Logger.debug(logTag, "location timer timed out. So force the event to complete");
        DeviceManager deviceManager = DeviceManager.getInstance(getApplicationContext());
        deviceManager.onLocationTimeout();
    }

    private void onSoftwareInventoryChanged(Intent intent) {
        String action = intent.getAction();
        Context context = getApplicationContext();
        Logger.debug(logTag, "Into onSoftwareInventoryChanged() action = " + action);

        String status = null;

        String sApk = null;

        // This broadcast carries no package URI, so the app's own name is used. The action becomes
        // ACTION_PACKAGE_REPLACED, so DeviceManager2 sees an ordinary replace.
        if (true == Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {

            sApk = context.getPackageName();
            action = Intent.ACTION_PACKAGE_REPLACED;
            status = AppCatalogItem.AppStatus.INSTALLED.name();

        } else if (true == Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            status = AppCatalogItem.AppStatus.INSTALLED.name();
            // The package name is the scheme-specific part of the data URI, so
            // "package:com.example.app" gives "com.example.app".
            sApk = intent.getData().getEncodedSchemeSpecificPart();

        } else if (true == Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            String installedStatus = AppCatalogItem.AppStatus.INSTALLED.name();
            Uri uri = intent.getData();
            sApk = uri.getEncodedSchemeSpecificPart();
            // only a package other than this app is marked as installed here
            if (sApk == null || !sApk.equals(context.getPackageName()))
                status = installedStatus;
        } else if (true == Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            // A removal marks the catalog item NOT_INSTALLED, and the name again comes from the
            // data URI.
            status = AppCatalogItem.AppStatus.NOT_INSTALLED.name();

            sApk = intent.getData().getEncodedSchemeSpecificPart();
        }

        // Any other action leaves status null, so nothing is stored or reported.
        if (TextUtils.isEmpty(status) == false) {

            // Only apps present in the catalog get a new status, version and sync flag, an
            // inventory event and the apps-ready notification.
            AppCatalogItem appCatalogItem = AppCatalogItem.restore(context, sApk);

            if (appCatalogItem != null) {
                appCatalogItem.mStatus = status;
                appCatalogItem.mAppVersion = LighthouseUtils.getPackageVersionName(context, sApk);
                // The item is flagged SYNC_REQUIRED and saved before the trigger_inventory_change
                // event is pushed.
                appCatalogItem.setSyncStatusFlag(AppCatalogItem.Flags.SYNC_REQUIRED);

                appCatalogItem.insertOrUpdateSetting(context);

                Event.pushEvent(context, "trigger_inventory_change", "apps-status");

                //Show App Ready notification
                NotificationHelper helper = NotificationHelper.getInstance(context);
                helper.showAppsReadyNotification();
            }

            // DeviceManager2 is told about every handled change, whether or not the app is in
            // the catalog.
            DeviceManager2.getInstance(context).onPackageChanged(sApk, action);
        }
    }

    private void pollJobs() {
        // onNetworkToggled makes the same jobs.DeviceManager call when an enrolled device has a network.
        com.hp.apmagent.jobs.DeviceManager.getInstance(this).getJobs();
    }

    private void sendPolicyViolationEvent() {
        Event.pushEvent(this, "trigger_policy_violation", "DeviceSecurityEvent");
    }

    private void onNetworkToggled() {
        // The networkStateChange broadcast goes out on every connectivity change, disconnects
        // included. The rest runs only when a network is available.
        Logger.debug(logTag, "Into onNetworkToggled() method");

        // Notify the network state receiver
        sendBroadcast(new Intent("networkStateChange"));

        // Only carry on if network was connected.
        if (ApiClient.isNetworkAvailable(getApplicationContext())) {
            Logger.debug(logTag, "onNetworkToggled : Network is available");

            try {
                if (LighthouseUtils.isEnrolledOrAntiTheftModeOn(this)) {
                    Logger.debug(logTag, "isEnrolledOrAntiTheftModeOn: true");
                    com.hp.apmagent.jobs.DeviceManager.getInstance(this).getJobs();
                } else {
                    Logger.debug(logTag, "isEnrolledOrAntiTheftModeOn: false");
                    Context context = getApplicationContext();
                    // An unenrolled device goes on only if anti-theft mode is supported and the
                    // check flag is still set.
                    if (!LighthouseUtils.isAntiTheftModeSupported(context)) {
                        return;
                    }

                    if (!LighthouseUtils.shouldCheckForAntiTheft(context)) {
                        return;
                    }

                    Logger.debug(logTag, "Device was registered with Server");
                    PersistKeystore keystore = new PersistKeystore(context);
                    // The keystore is loaded before the server public key is read from the same
                    // keystore.
                    keystore.initKeystore();
                    PublicKey serverPublicKey = keystore.getServerPublicKey();
                    Logger.debug(logTag, "serverPublicKey: " + serverPublicKey);
                    if (serverPublicKey == null) {
                        // Without a server key the check flag is cleared, so later connectivity
                        // changes return early without touching the keystore again.
                        LighthouseUtils.setShouldCheckAntiTheft(context, false);
                    } else {
                        Logger.debug(logTag, "Authenticate device for AntiTheft");
                        com.hp.apmagent.jobs.DeviceManager.getInstance(context).initiateAntiTheftMode();
                    }
                }
            } catch (Exception e) {
                // Failures from the keystore or jobs.DeviceManager are printed and swallowed, so the
                // service keeps running.
                e.printStackTrace();
            }
        }
    }

    private void onBootCompleted() {
        Logger.debug(logTag, "onBootCompleted()");
        Context context = getApplicationContext();

        //Show App Ready notification
        NotificationHelper helper = NotificationHelper.getInstance(context);
        // The apps-ready notification is shown on every boot, whether or not the device is
        // enrolled.
        helper.showAppsReadyNotification();

        // Get some prefs.
        SecurePreferences secureMap = SecurePreferences.getInstance(context);
        DeviceManager2 deviceEventManager = DeviceManager2.getInstance(context);
        SecurityPolicyCommands secPolicyCmds = SecurityPolicyCommands.getInstance(context);

        if (LighthouseUtils.isEnrolledOrAntiTheftModeOn(context)) {
            Logger.debug(logTag, "Checking if device has been locked by server");
            // locked_by_admin is persisted, so an admin lock survives a reboot and its overlay and
            // notification come back.
            if (secureMap.getBoolean("locked_by_admin", false)) {
                Intent intent = new Intent(context, LockOverlayService.class);
                // Stopping before starting runs LockOverlayService.onDestroy first, which removes
                // any overlay view already attached, so only one is shown.
                context.stopService(intent);
                context.startService(intent);

                helper.showDeviceLockedNotification();

                Logger.debug(logTag, "Device has been locked by admin. Re-registering receiver");
                // Unregistering first keeps the user-present receiver from being registered twice.
                LighthouseApplication.unregisterUserPresentReceiver(context);
                LighthouseApplication.registerUserPresentReceiver(context);
            }

            // Location scheduling, heartbeat, policy timer and job polling start here only for
            // enrolled or anti-theft devices.
            deviceEventManager.startLocationTracking();
            deviceEventManager.startHeartbeat2();
            secPolicyCmds.startPolicyTimer();

            Logger.debug(logTag, "Starting job polling");
            deviceEventManager.startJobPolling();

            // The incremental build string is compared, ignoring case, with the stored os_version.
            // If it is missing or different, all stored software is deleted and resent; if it is
            // the same, only a boot update runs. This method does not store the new value.
            String inventoryId = Build.VERSION.INCREMENTAL;
            String currentInventoryId = secureMap.getString("os_version", null);
            if (currentInventoryId == null ||
                    currentInventoryId.equalsIgnoreCase(inventoryId) == false) {

                // Delete all sw since the os version has changed.
                deviceEventManager.deleteAllSoftware();

                // Send all existing software items
                deviceEventManager.sendAllSoftwareInventory();
            } else {
                deviceEventManager.updateSoftwareInventoryFromBoot();
            }
        }


        Logger.info(logTag, "EventDebugger - Device Update Event from device boot");
        // Called on every boot; sendUpdateEvent does nothing itself when the device is not
        // enrolled.
        sendUpdateEvent();
    }

    private void onScreenOn() {
        Context context = getApplicationContext();
        SecurePreferences secureMap = SecurePreferences.getInstance(context);
        Logger.debug(LighthouseManagerService.logTag, "does have locked_by_admin: " + secureMap.contains("locked_by_admin"));
        boolean recentlyLockedByAdmin = secureMap.getBoolean("locked_by_admin", false);
        Logger.debug(LighthouseManagerService.logTag, "recentlyLockedByAdmin: " + recentlyLockedByAdmin);
        if (recentlyLockedByAdmin) {
            Logger.debug(LighthouseManagerService.logTag, "Screen turned on and has been locked by an admin");
            Logger.debug(LighthouseManagerService.logTag, "Show lock message");

            // The same stop-then-start pattern as at boot, so the overlay is rebuilt instead of
            // stacked.
            Intent intent = new Intent(context, LockOverlayService.class);
            context.stopService(intent);
            context.startService(intent);

            NotificationHelper helper = NotificationHelper.getInstance(context);
            helper.showDeviceLockedNotification();
        }
    }

    private void onUserPresent() {
        Context context = getApplicationContext();
        SecurePreferences secureMap = SecurePreferences.getInstance(context);
        boolean recentlyLockedByAdmin = secureMap.getBoolean("locked_by_admin", false);
        Logger.debug(logTag, "recentlyLockedByAdmin: " + recentlyLockedByAdmin);
        // User present means the screen is on and the person unlocked the phone.
        Intent intent = new Intent(context, LockOverlayService.class);
        // The overlay is always stopped once the user unlocks, whether or not the admin lock is
        // still set.
        context.stopService(intent);
        if (recentlyLockedByAdmin) {
            Logger.debug(logTag, "User present. Force them to set a new pin");
            Intent unlockDeviceIntent = new Intent(context, AgentDeviceUnlockInstructionsActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context;
            // FLAG_ACTIVITY_CLEAR_TASK clears any activities already in that task first.
            unlockDeviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(unlockDeviceIntent);
        } else {
            // With no admin lock the receiver is dropped, so later unlocks do not reach this
            // handler until it is registered again, as onBootCompleted does when locked_by_admin
            // is set.
            LighthouseApplication.unregisterUserPresentReceiver(getApplicationContext());
        }
    }

    @Override
    protected void completeRequest(Intent intent) {
        Logger.debug(logTag, "Into completeRequest() method");

        // A null intent is ignored.
        if (intent != null) {
            String action = intent.getAction();
            // The broadcast wrapped by launchActionWithExtra; it is null for requests made through
            // launchAction.
            Intent originalIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);

            Logger.debug(logTag, "Intent action : " + action);

            Context ctx = getApplicationContext();
            DevicePolicyManager policyManager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);

            Logger.debug(logTag, "Is admin set: " +LighthouseApplication.receiverComponent + " is it active: " + policyManager.isAdminActive(LighthouseApplication.receiverComponent));
            // Gate for the action list below: the package name must match this literal, or the
            // admin receiver must be set and active.
            if(getPackageName().equalsIgnoreCase("com.hp.apmagent") ||
                    (null != LighthouseApplication.receiverComponent && policyManager.isAdminActive(LighthouseApplication.receiverComponent))) {
                if ("updateEvent".equals(action))
                {
                    Logger.info(logTag, "EventDebugger - Device Update Event from service");
                    sendUpdateEvent();
                    // The heartbeat is sent first, then the self-upgrade check compares installed
                    // and stored versions.
                    sendSelfAppUpgradeEvent(originalIntent);
                } else if ("locationEventAction".equals(action)) {
                    Logger.info(logTag, "EventDebugger - Device Location Event from service");
                    sendLocationUpdateEvent();
                } else if ("locationUpdateCheckEvent".equals(action)) {
                    handlePendingIntentResult(intent);
                } else if ("locationRequestTimedOutInEvent".equals(action)) {
                    onLocationTimeout();
                } else if ("sendSoftwareInventory".equals(action)) {
                    onSoftwareInventoryChanged(originalIntent);
                } else if ("periodicPolicyCheck".equals(action)) {
                    sendPolicyViolationEvent();
                } else if ("jobPolling".equals(action)) {
                    pollJobs();
                    sendSelfAppUpgradeEvent(originalIntent);
                } else if ("locationUpdateCheck".equals(action)) {
                    checkLocationStatus();
                } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    onScreenOn();
                } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    onUserPresent();
                } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action) || Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                    Logger.info(logTag, "EventDebugger - Device Update Event from service -> Media mount/unmount");
                    sendUpdateEvent();
                }else if (BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED.equals(action)) {

                    // The name comes from the wrapped Bluetooth broadcast; a null name is skipped.
                    String name = originalIntent.getStringExtra(BluetoothAdapter.EXTRA_LOCAL_NAME);
                    Logger.debug(logTag, "Into completeRequest() method : deviceName=" + name);

                    if (name != null) {
                        onDeviceNameChanged(name);
                    }
                } else if ("upload_app_stats".equals(action)) {
                    Logger.debug(logTag, "Into completeRequest() method to upload app stats");
                    Event.pushEvent(getApplicationContext(), "trigger_app_utilization", "AppUtil");
                } else if ("action_device_hierarchy_location".equals(action)) {
                    DeviceLocationReporter.getInstance(getApplicationContext()).sendLocationEvent();
                }
            }
            // Boot and connectivity actions are checked outside the admin gate, so they run even
            // when the receiver is not active.
            if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                onBootCompleted();
            }
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                onNetworkToggled();
            }
        }
    }
}
