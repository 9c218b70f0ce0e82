/*
 * Receives wrapped system broadcasts and internal alarm actions as queued background work and
 * routes each action string to a handler that reports device, location, software-inventory, policy
 * or lock-state changes. Most handlers end by pushing a named event through Event.pushEvent or by
 * calling singleton controllers such as DeviceManager2, DeviceManager and jobs.DeviceManager. State
 * is shared through SecurePreferences keys ("deviceName", "byod_selection", "locked_by_admin",
 * "os_version") and AgentPrefs timestamps. Most actions run only when the running package matches
 * the agent package string or the device admin is active; boot and connectivity actions run
 * regardless.
 */
package com.hp.apmagent.service;

import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.hp.apmagent.LighthouseApplication;
import com.hp.apmagent.activity.AgentDeviceUnlockInstructionsActivity;
import com.hp.apmagent.analytics.collector.DeviceStatsCollector;
import com.hp.apmagent.device.DeviceManager2;
import com.hp.apmagent.device.DeviceManager;
import com.hp.apmagent.device.SecurityPolicyCommands;
import com.hp.apmagent.model.Event;
import com.hp.apmagent.model.SoftwareInventoryItem;
import com.hp.apmagent.model.lpolicy.AppCatalogItem;
import com.hp.apmagent.network.ApiClient;
import com.hp.apmagent.pinning.DeviceLocationReporter;
import com.hp.apmagent.pinning.PinningManager;
import com.hp.apmagent.utils.AgentPrefs;
import com.hp.apmagent.utils.DeviceUtils;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.apmagent.utils.NotificationHelper;
import com.hp.util.DateUtils;
import com.hp.util.Logger;
import com.hp.lhagent.data.security.PersistKeystore;
import com.hp.lhagent.data.security.SecurePreferences;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * This is an extension of JobIntentService.
 * The services are used/called based on Intents
 */
public class LighthouseManagerJobIntentService extends JobIntentService {

    /**
     * Log tag taken from the simple class name, shared by every log call in this class.
     */
    private static final String TAG = LighthouseManagerJobIntentService.class.getSimpleName();

    /**
     * Every enqueue for this service goes through here so the same job id (1001) is always used;
     * JobIntentService requires one fixed id per service class.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, LighthouseManagerJobIntentService.class, 1001, work);
    }



    /**
     * On platforms where queued work runs through a started service rather than a scheduled job,
     * returning START_REDELIVER_INTENT asks the system to restart the service with the last intent
     * if the process is killed before the work finishes.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_REDELIVER_INTENT;
    }

    /**
     * Runs on the JobIntentService worker thread, one intent at a time; the outer intent carries
     * the action, while the broadcast that caused it, if any, is read from EXTRA_INTENT and passed
     * to handlers that need its extras or data.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        Logger.debug(TAG, "Into completeRequest() method");
        if (intent != null) {
            String action = intent.getAction();
            // May be null for internally scheduled actions; handlers that dereference it
            // (Bluetooth name, software inventory) rely on the sender having attached it.
            Intent handledIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            Logger.debug(TAG, "Intent action : " + action);

            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
            Logger.debug(TAG, "Is admin set: " + LighthouseApplication.receiverComponent
                    + " is it active: " + devicePolicyManager.isAdminActive(LighthouseApplication.receiverComponent));

            // Gate for the action chain below: work runs if the package name equals the fixed
            // agent package string ignoring case, or if the application's receiverComponent is set
            // and is an active device admin; otherwise all of these actions are silently dropped.
            if (getPackageName().equalsIgnoreCase("com.hp.apmagent")
                    || (LighthouseApplication.receiverComponent != null
                    && devicePolicyManager.isAdminActive(LighthouseApplication.receiverComponent))) {
                if ("updateEvent".equals(action)) {
                    Logger.info(TAG, "EventDebugger - Device Update Event from service");
                    sendUpdateEvent();
                    // After the device-changed heartbeat, checks whether this agent's own package
                    // changed since it was last stored, so a self-update also reaches the
                    // inventory.
                    sendSelfUpgradeEvent(handledIntent);

                } else if ("locationEventAction".equals(action)) {
                    Logger.info(TAG, "EventDebugger - Device Location Event from service");
                    sendLocationUpdateEvent();
                } else if ("locationUpdateCheckEvent".equals(action)) {
                    handlePendingIntentResult(intent);
                } else if ("locationRequestTimedOutInEvent".equals(action)) {
                    onLocationTimeout();
                } else if ("sendSoftwareInventory".equals(action)) {
                    onSoftwareInventoryChanged(handledIntent);

                } else if ("periodicPolicyCheck".equals(action)) {
                    sendPolicyViolationEvent();

                } else if ("jobPolling".equals(action)) {
                    // Polling fetches the jobs and runs the self-upgrade check, so an agent
                    // update is noticed even without a package broadcast.
                    pollJobs();
                    sendSelfUpgradeEvent(handledIntent);

                } else if ("locationUpdateCheck".equals(action)) {
                    checkLocationStatus();
                } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    onScreenOn();

                } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    onUserPresent();

                } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)
                        || Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                    Logger.info(TAG, "EventDebugger - Device Update Event from service mount/unmount");
                    sendUpdateEvent();

                } else if (BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED.equals(action)) {
                    // The new Bluetooth local name comes from the wrapped broadcast; a null name
                    // is ignored so a missing extra never clears the stored name.
                    String deviceName = handledIntent.getStringExtra(BluetoothAdapter.EXTRA_LOCAL_NAME);
                    Logger.debug(TAG, "Into completeRequest() method : deviceName=" + deviceName);
                    if (null != deviceName) {
                        updateDeviceName(deviceName);
                    }

                } else if ("upload_app_stats".equals(action)) {
                    // Trigger the app utilization upload.
                    Logger.debug(TAG, "SoftwareInventory Into completeRequest() method to upload app stats");
                    Event.pushEvent(getApplicationContext(), "trigger_app_utilization", "AppUtil");

                } else if ("pinsetDownload".equals(action)) {
                    Logger.debug(TAG, "Pinset download alaram triggered");
                    PinningManager.downloadRootConfig(getApplicationContext());

                } else if ("updateSoftwareInventoryEvent".equals(action)) {
                    checkSoftwareInventory();

                } else if ("action_device_hierarchy_location".equals(action)) {
                    DeviceLocationReporter.getInstance(getApplicationContext()).sendLocationEvent();
                }

            }

            // Boot and connectivity are checked outside the admin gate, so they run even when
            // neither gate condition holds.
            if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                onBootCompleted();

            }

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                onNetworkToggled();

            }

        }
    }

    /**
     * Only a real change triggers an update event: with "Phone" stored and "Phone" received
     * nothing happens, while "Phone2" is stored and then reported. With nothing stored the default
     * is an empty string, so any non-empty name counts as a change.
     */
    private void updateDeviceName(String name) {
        SecurePreferences prefs = SecurePreferences.getInstance(getApplicationContext());
        String deviceName = prefs.getString("deviceName", "");
        if (!TextUtils.equals(deviceName, name)) {
            prefs.openEditor().putString("deviceName", name).apply();
            Logger.info(TAG, "EventDebugger - Device Update Event from service - Device name changed event");
            sendUpdateEvent();
        }
    }

    private void handlePendingIntentResult(Intent intent) {
        Logger.debug(TAG, "return from pending intent. Send the result to eventimpl");
        // Hands the whole outer intent to DeviceManager, which owns the pending location request
        // this result belongs to.
        DeviceManager.getInstance(getApplicationContext()).onLocationIntent(intent);
    }


    /**
     * Handles the case when the agent itself was updated
     * by sending a software inventory changed event
     */
    private synchronized void sendSelfUpgradeEvent(Intent handledIntent) {
        // Compares three values from PackageManager with the stored inventory row for this
        // package: versionName, versionCode as a string, and lastUpdateTime formatted as an ISO
        // UTC string. Any mismatch, compared ignoring case, triggers an inventory update. If no
        // row is stored for this package, nothing is reported. Synchronized on the service so
        // overlapping calls cannot both detect and report the same change.
        Logger.verbose(TAG, "sendSelfAppUpgradeEvent {");

        Context context = getApplicationContext();
        String selfPackage = context.getPackageName();
        boolean update = false;
        SoftwareInventoryItem deviceAppItem = SoftwareInventoryItem.restoreContentWithPackageName(context,
                selfPackage);
        if (null != deviceAppItem) {
            Logger.verbose(TAG, "sendSelfAppUpgradeEvent { deviceAppItem found");
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo;
            try {
                // Flag 0 requests only the basic PackageInfo fields used below; a lookup failure
                // lands in the catch and is only logged.
                packageInfo = pm.getPackageInfo(selfPackage, 0);
                String version = packageInfo.versionName;
                String iso8601Date = DateUtils.formatIsoUtc(packageInfo.lastUpdateTime);
                String storeVersion = String.valueOf(packageInfo.versionCode);
                if (!version.equalsIgnoreCase(deviceAppItem.version)
                        || !storeVersion.equalsIgnoreCase(deviceAppItem.store_version)
                        || !iso8601Date.equalsIgnoreCase(deviceAppItem.last_update)) {
                    update = true;
                }
                Logger.verbose(TAG, "sendSelfAppUpgradeEvent current :"
                        + deviceAppItem.version + " ," + deviceAppItem.store_version
                        + ", " + deviceAppItem.last_update);
                Logger.verbose(TAG, "sendSelfAppUpgradeEvent New :"
                        + version + " ," + storeVersion
                        + ", " + iso8601Date);
                if (update) {
                    //send software inventory logic
                    // A new intent, since handledIntent is null when no broadcast was wrapped.
                    Intent softwareInventoryIntent = new Intent();
                    softwareInventoryIntent.setAction(Intent.ACTION_MY_PACKAGE_REPLACED);
                    onSoftwareInventoryChanged(softwareInventoryIntent);
                }
            } catch (Exception e) {
                Logger.verbose(TAG, "Error while getting package information." + e.getMessage());
                e.printStackTrace();
            }
        }
        Logger.verbose(TAG, "sendSelfAppUpgradeEvent }");

    }

    /**
     * Maps a package broadcast to a catalog state: added or replaced means INSTALLED, removed
     * means NOT_INSTALLED, and the self-replaced action means INSTALLED for this agent's own
     * package. Any other action leaves appState null and the method does nothing.
     */
    private void onSoftwareInventoryChanged(Intent handledIntent) {
        Context context = getApplicationContext();
        String action = handledIntent.getAction();
        Logger.debug(TAG, "Into onSoftwareInventoryChanged() action = " + action);

        String packageName = null;
        String appState = null;

        if (true == Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            packageName = context.getPackageName();

            // we don't have another state other than installed
            appState = AppCatalogItem.AppStatus.INSTALLED.name();
            // The self-specific action is rewritten to the general replaced action so
            // DeviceManager2.onPackageChanged below sees the same action it gets for any other
            // upgraded app.
            action = Intent.ACTION_PACKAGE_REPLACED;
        } else if ((true == Intent.ACTION_PACKAGE_ADDED.equals(action))
                || (true == Intent.ACTION_PACKAGE_REPLACED.equals(action))) {
            appState = AppCatalogItem.AppStatus.INSTALLED.name();
            // Package broadcasts carry a "package:" URI, so the scheme-specific part is the bare
            // package name, e.g. "package:com.example.app" gives "com.example.app".
            packageName = handledIntent.getData().getEncodedSchemeSpecificPart();
        } else if (true == Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            appState = AppCatalogItem.AppStatus.NOT_INSTALLED.name();
            packageName = handledIntent.getData().getEncodedSchemeSpecificPart();
        }

        if (!TextUtils.isEmpty(appState)) {

            // Only apps already in the local catalog get their status and version updated and
            // marked for sync; apps not in the catalog skip this block.
            AppCatalogItem item = AppCatalogItem.restore(context, packageName);

            if (item != null) {
                item.mStatus = appState;
                item.mAppVersion = LighthouseUtils.getPackageVersionName(context, packageName);
                // Marking SYNC_REQUIRED before saving makes the row part of the next catalog sync
                // started by the "apps-status" event pushed below.
                item.setSyncStatusFlag(AppCatalogItem.Flags.SYNC_REQUIRED);
                item.insertOrUpdateSetting(context);

                // Give a push event for app catalog
                Event.pushEvent(context, "trigger_inventory_change", "apps-status");
                NotificationHelper.getInstance(context).showAppsReadyNotification();
            }
            // Runs whether or not the app was in the catalog, so the device controller hears about
            // every recognised package change.
            DeviceManager2.getInstance(context).onPackageChanged(packageName, action);
        }
    }

    /**
     * Rebuilds the add, remove and upgrade sets by comparing stored inventory with the apps now
     * installed. Example: stored {a v1, b v1} and installed {a v2, c v1} gives a upgraded (same
     * name, different version), b removed and c added. Each change is forwarded to
     * DeviceManager2 and DeviceStatsCollector before one summary event is pushed.
     */
    private void checkSoftwareInventory() {
        Logger.debug(TAG, "In check inventory");
        ArrayList<SoftwareInventoryItem> databaseSoftwareInventory = SoftwareInventoryItem.restoreAll(getApplicationContext());
        Logger.debug(TAG, "database application size : " + databaseSoftwareInventory.size());
        ArrayList<SoftwareInventoryItem> deviceSoftwareInventory = DeviceUtils.getInstalledSoftware(this);

        ArrayList<SoftwareInventoryItem> commonPackages = new ArrayList<>();
        // Starts as a full copy of the stored list; matched entries are removed after the loop,
        // leaving only packages no longer installed.
        ArrayList<SoftwareInventoryItem> removedPackages =
                new ArrayList<>(databaseSoftwareInventory);

        // Starts as a full copy of the installed list; matched entries are removed after the loop,
        // leaving only new packages.
        ArrayList<SoftwareInventoryItem> addedPackages =
                new ArrayList<>(deviceSoftwareInventory);

        ArrayList<SoftwareInventoryItem> upgradedPackages = new ArrayList<>();


        ArrayList<SoftwareInventoryItem> commonDevicePackages = new ArrayList<>();


        // Nested scan costs stored size times installed size; an item matches either by
        // SoftwareInventoryItem.equals or by equal package name with a different version, and only
        // the second case counts as an upgrade.
        for (SoftwareInventoryItem databasePackage : databaseSoftwareInventory) {
            for (SoftwareInventoryItem devicePackage : deviceSoftwareInventory) {
                if (databasePackage.equals(devicePackage)) {
                    commonPackages.add(databasePackage);
                    commonDevicePackages.add(devicePackage);

                } else if (databasePackage.package_name.equals(devicePackage.package_name)
                        && !TextUtils.equals(databasePackage.version, devicePackage.version)) {
                    commonPackages.add(databasePackage);
                    commonDevicePackages.add(devicePackage);
                    upgradedPackages.add(devicePackage);
                }
            }
        }

        // The two lists are reduced separately because matched stored entries and matched
        // installed entries are different objects; each side drops its own matches.
        removedPackages.removeAll(commonPackages);
        addedPackages.removeAll(commonDevicePackages);

        Logger.debug(TAG, "added Packages : " + addedPackages.size());
        Logger.debug(TAG, "removed Packages : " + removedPackages.size());
        Logger.debug(TAG, "upgraded Packages : " + upgradedPackages.size());

        boolean requireUpdate = false;
        for (SoftwareInventoryItem upgradedPkg : upgradedPackages) {
            DeviceManager2.getInstance(this).updatePackage(upgradedPkg.package_name);
            Logger.debug(TAG, "updated package name : " + upgradedPkg.package_name);
            DeviceStatsCollector.getInstance(this).onPackageChanged(upgradedPkg.package_name,
                    "package_replaced");

            requireUpdate = true;
        }

        for (SoftwareInventoryItem addedPkg : addedPackages) {
            DeviceManager2.getInstance(this).addPackage(addedPkg.package_name);
            Logger.debug(TAG, "added package name : " + addedPkg.package_name);

            DeviceStatsCollector.getInstance(this).onPackageChanged(addedPkg.package_name,
                    "package_added");

            requireUpdate = true;
        }

        for (SoftwareInventoryItem removedPkg : removedPackages) {
            DeviceManager2.getInstance(this).removePackage(removedPkg.package_name);
            Logger.debug(TAG, "removed package name : " + removedPkg.package_name);

            DeviceStatsCollector.getInstance(this).onPackageChanged(removedPkg.package_name,
                    "package_removed");

            requireUpdate = true;
        }

        // Any add, remove or upgrade sets this flag. The inventory-changed announcement is skipped
        // on devices flagged as BYOD, but the device app update event is pushed either way.
        if (true == requireUpdate) {
            if (!SecurePreferences.getInstance(this).getBoolean(
                    "byod_selection", false)) {
                Event.pushEvent(this, "trigger_inventory_change",
                        "announce-inventory-changed");
            } else {
                Logger.debug(TAG, "updateSoftwareInventory - Not sending S/W inventory since device is BYOD ");
            }
            Event.pushEvent(this, "send_device_app_event",
                    "device_app_update_event");
        }
    }


    /**
     * Sends a device updated event to the server. This is used to keep the server in synch with any
     * changes that have been made on the local device (Storage, O/S, app versions, etc).
     * <p/>
     * This is done by triggering the 'trigger_heartbeat' event with 'DeviceChangedEvent', or
     * 'trigger_heartbeat_without_storage' if the storage delay has not passed yet.
     */

    private synchronized void sendUpdateEvent() {
        // Throttles full heartbeats. A full one, which includes storage, is sent only if the
        // storage delay has passed since the last one, less 10 seconds of slack. Example with a
        // 30-minute delay and the last send at time T: at T+29m55s the full heartbeat is sent and
        // T is reset to now; at T+20m the storage-less heartbeat is sent and T is kept. Nothing is
        // sent unless enrolled or in anti-theft mode.
        Context context = getApplicationContext();

        if (LighthouseUtils.isEnrolledOrAntiTheftModeOn(context)) {
            long lastChangedTime = AgentPrefs.getDeviceEvent(context);
            Logger.debug(TAG, "EventDebugger - sendUpdateEvent() LastDeviceChangedTime "
                    + lastChangedTime + " Current Time " + System.currentTimeMillis());
            Logger.debug(TAG, "EventDebugger - sendUpdateEvent() StorageDelayTime "
                    + AgentPrefs.getStorageEventDelay(context));
            if ((lastChangedTime + (TimeUnit.MINUTES.toMillis(AgentPrefs.getStorageEventDelay(context))
                    - TimeUnit.SECONDS.toMillis(10))) < System.currentTimeMillis()) {
                // The timestamp is saved before the event is pushed, so a second call right after
                // falls into the storage-less branch.
                AgentPrefs.setDeviceEvent(context, System.currentTimeMillis());
                Event.pushEvent(this, "trigger_heartbeat", "DeviceChangedEvent");
                Logger.debug(TAG, "EventDebugger - sendUpdateEvent() Sending Heartbeat Event");
            } else {
                Event.pushEvent(this, "trigger_heartbeat_without_storage", "DeviceChangedEvent");
                Logger.debug(TAG, "EventDebugger - sendUpdateEvent() Sending without storage heartbeat Event");
            }
        }
    }

    /**
     * Sends a location update event if location tracking is enabled, etc.
     */
    private void sendLocationUpdateEvent() {
        Logger.debug(TAG, "EventDebugger - sendLocationUpdateEvent() Sending Location Updates");
        // Location is pushed only when enrolled or in anti-theft mode, the device is not BYOD,
        // tracking is enabled and system location is on; if any check fails the request is
        // dropped, not deferred.
        if (LighthouseUtils.isEnrolledOrAntiTheftModeOn(getApplicationContext())) {
            if (!SecurePreferences.getInstance(this).getBoolean("byod_selection", false)
                    && LighthouseUtils.isLocationTrackingEnabled(getApplicationContext())
                    && LighthouseUtils.isLocationEnabled(getApplicationContext())) {

                Logger.debug(TAG, "EventDebugger - sendLocationUpdateEvent() Push event fired");
                Event.pushEvent(this, "trigger_update_location", "UpdateDeviceLocation");
            }
        }
    }

    /**
     * Asks the device controller to check the status of the location request.
     */
    private void checkLocationStatus() {
        Logger.debug(TAG, "Checking status of location");
        // DeviceManager2 decides what to do with the pending location request; this service only
        // forwards the trigger.
        DeviceManager2.getInstance(getApplicationContext()).checkLocationRequest();
    }

    /**
     * This is timed out from location request of event.
     */
    private void onLocationTimeout() {
        Logger.debug(TAG, "location timer timed out. So force the event to complete");
        // DeviceManager completes the pending location event without a fix once the timer fires.
        DeviceManager.getInstance(getApplicationContext()).onLocationTimeout();
    }

    private void pollJobs() {
        // Delegates entirely to jobs.DeviceManager.getJobs(), the same call made on reconnect when
        // enrolled.
        com.hp.apmagent.jobs.DeviceManager.getInstance(this).getJobs();
    }

    private void sendPolicyViolationEvent() {
        // Pushed on every periodic policy check tick, with no local filtering here.
        Event.pushEvent(this, "trigger_policy_violation", "DeviceSecurityEvent");
    }

    /**
     * Device connected to network. This can be Wi-fi, mobile data, or ethernet.
     */
    private void onNetworkToggled() {
        Logger.debug(TAG, "Into onNetworkToggled() method");

        // The "networkStateChange" broadcast goes out on every connectivity change, before and
        // regardless of the availability check, so listeners also hear about disconnects.
        sendBroadcast(new Intent("networkStateChange"));

        if (ApiClient.isNetworkAvailable(getApplicationContext())) {

            Logger.debug(TAG, "onNetworkToggled : Network is available");

            try {
                // If enrolled or in anti theft mode...
                if (LighthouseUtils.isEnrolledOrAntiTheftModeOn(this)) {
                    Logger.debug(TAG, "isEnrolledOrAntiTheftModeOn: true");
                    // When enrolled or in anti-theft mode, reconnecting only calls the job
                    // manager's getJobs().
                    com.hp.apmagent.jobs.DeviceManager.getInstance(this).getJobs();
                } else {
                    Logger.debug(TAG, "isEnrolledOrAntiTheftModeOn: false");

                    // In order to go into anti theft mode, device must be registered, not deregistered,
                    // not enrolled, and online
                    final Context context = getApplicationContext();
                    if (true == LighthouseUtils.isAntiTheftModeSupported(context) &&
                            true == LighthouseUtils.shouldCheckForAntiTheft(context)) {
                        Logger.debug(TAG, "Device was registered with Server");
                        // Load the keystore in /persist, if not loaded yet
                        PersistKeystore persistKeystore = new PersistKeystore(context);
                        // Loads the keys stored there, if any, before the server public key is
                        // read from them.
                        persistKeystore.initKeystore();

                        final PublicKey serverPublicKey = persistKeystore.getServerPublicKey();
                        Logger.debug(TAG, "serverPublicKey: " + serverPublicKey);

                        if (null == serverPublicKey) {
                            // Without a stored server public key, the should-check flag is cleared
                            // so later reconnects skip this branch until something sets it again.
                            LighthouseUtils.setShouldCheckAntiTheft(context, false);
                        } else {
                            Logger.debug(TAG, "Authenticate device for AntiTheft");
                            com.hp.apmagent.jobs.DeviceManager.getInstance(context).initiateAntiTheftMode();
                        }
                    }
                }
            } catch (Exception e) {
                // Any keystore or job-manager failure is printed and swallowed, so one
                // connectivity change cannot crash the worker.
                e.printStackTrace();
            }
        }
    }

    /**
     * Device has completed booting up.
     */
    private void onBootCompleted() {
        // Restores state lost on reboot: the apps-ready notification always, and for enrolled or
        // anti-theft devices the admin lock, the scheduled timers, job polling and the software
        // inventory. It ends with a device update event.
        Logger.debug(TAG, "onBootCompleted()");

        Context context = getApplicationContext();
        NotificationHelper.getInstance(context).showAppsReadyNotification();

        SecurePreferences prefs = SecurePreferences.getInstance(context);
        final DeviceManager2 deviceManager = DeviceManager2.getInstance(context);
        final SecurityPolicyCommands securityPolicy = SecurityPolicyCommands.getInstance(context);

        if (LighthouseUtils.isEnrolledOrAntiTheftModeOn(context)) {
            Logger.debug(TAG, "Checking if device has been locked by server");
            boolean isLocked = prefs.getBoolean("locked_by_admin", false);

            if (isLocked) {
                // Restart the lock screen service
                Intent lockScreenIntent = new Intent(context, LockOverlayService.class);
                context.stopService(lockScreenIntent);
                // Stopping and then starting the overlay service restarts it, rather than leaving
                // a stale instance in place.
                context.startService(lockScreenIntent);

                // Show the notification that we cannot dismiss
                NotificationHelper.getInstance(context).showDeviceLockedNotification();
                Logger.debug(TAG, "Device has been locked by admin. Re-registering receiver");
                LighthouseApplication.unregisterUserPresentReceiver(context);
                // Unregistering first avoids registering the user-present receiver twice if it is
                // already registered.
                LighthouseApplication.registerUserPresentReceiver(context);
            }

            // schedule jobs
            deviceManager.startLocationTracking();
            deviceManager.startHeartbeat2();
            securityPolicy.startPolicyTimer();

            // Start polling for commands from server
            Logger.debug(TAG, "Starting job polling");
            deviceManager.startJobPolling();

            String osVersion = Build.VERSION.INCREMENTAL;
            String prefversion = prefs.getString("os_version", null);
            // The build's incremental version is compared with the stored "os_version": a match
            // means only an incremental inventory refresh. A different value, or none stored,
            // clears all stored software and sends the full inventory, since an OS update can
            // change many packages at once.
            if (prefversion != null && prefversion.equalsIgnoreCase(osVersion)) {
                deviceManager.updateSoftwareInventoryFromBoot();
            } else {
                // delete all software, then send complete device inventory to server
                deviceManager.deleteAllSoftware();
                deviceManager.sendAllSoftwareInventory();
            }
        }

        Logger.info(TAG, "EventDebugger - Device Update Event from device boot");
        // Called for every boot; sendUpdateEvent checks enrollment itself, so unenrolled devices
        // send nothing.
        sendUpdateEvent();
    }

    /**
     * When the screen is turned on for the lock screen, we need to see if the device has
     * been recently locked by an admin. If so, we need to kick off our lock overlay.
     */
    private void onScreenOn() {

        // Runs on each screen-on; when the lock flag is set, the overlay service is restarted and
        // the persistent locked notification shown so content stays covered while locked.
        Context context = getApplicationContext();
        SecurePreferences prefs = SecurePreferences.getInstance(context);
        Logger.debug(TAG, "does have locked_by_admin: " + prefs.contains("locked_by_admin"));
        boolean recentlyLockedByAdmin = prefs.getBoolean("locked_by_admin", false);

        Logger.debug(TAG, "recentlyLockedByAdmin: " + recentlyLockedByAdmin);
        if (true == recentlyLockedByAdmin) {
            Logger.debug(TAG, "Screen turned on and has been locked by an admin");

            // Restart the lock overlay to obscure anything behind the lock screen.
            Logger.debug(TAG, "Show lock message");
            Intent lockScreenIntent = new Intent(context, LockOverlayService.class);
            context.stopService(lockScreenIntent);
            context.startService(lockScreenIntent);

            // Show the notification that we cannot dismiss
            NotificationHelper.getInstance(context).showDeviceLockedNotification();
        }
    }

    /**
     * A user is now present on the device (they completed their pin entry).
     * Check to see if we were recently unlocked from being locked by an admin.
     * If so, then force them to enter a new pin.
     */
    private void onUserPresent() {

        // Runs after the user gets past the lock screen. The overlay is always stopped first; then
        // either the user is sent to the unlock instructions, or the user-present receiver is
        // removed because it is no longer needed.
        Context context = getApplicationContext();
        SecurePreferences prefs = SecurePreferences.getInstance(context);

        // Check to see if we were recently locked by an admin
        boolean recentlyLockedByAdmin = prefs.getBoolean("locked_by_admin", false);
        Logger.debug(TAG, "recentlyLockedByAdmin: " + recentlyLockedByAdmin);

        // Regardless, we need to get rid of the lock screen over lay
        Intent lockScreenIntent = new Intent(context, LockOverlayService.class);
        // Stopped before the branch so the overlay never stays over the instructions activity or
        // the home screen.
        context.stopService(lockScreenIntent);

        if (true == recentlyLockedByAdmin) {
            Logger.debug(TAG, "User present. Force them to set a new pin");

            // Kick off the instructions activity so the user knows how to set their pin
            Intent instructIntent = new Intent(context, AgentDeviceUnlockInstructionsActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity context;
            // CLEAR_TASK makes the instructions the only screen in that task.
            instructIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(instructIntent);
        } else {
            // If we were not locked by an admin, then unregister the receiver.
            LighthouseApplication.unregisterUserPresentReceiver(getApplicationContext());
        }
    }
}
