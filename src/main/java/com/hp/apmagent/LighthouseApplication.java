/*
 * Process-wide Android Application that decides at start-up whether the agent can run and, if it
 * can, brings its services up. onCreate first marks the install as a system or regular app. On
 * Android 10 and later it then always calls initializeServices. On older versions it does so only
 * once a device serial number is stored or can be read with the phone-state permission.
 * initializeServices restores jobs, migrates preferences, prepares keys and points every API slot
 * at serverUrl. It then resets work left in progress and starts the sync workers. Static fields
 * share the application context, server URL, admin receiver component and cached serial with the
 * rest of the app.
 */
package com.hp.apmagent;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.hp.apmagent.analytics.scheduler.AlarmScheduler;
import com.hp.apmagent.jobs.DeviceManager;
import com.hp.apmagent.jobs.PendingSyncManager;
import com.hp.apmagent.model.ApiUrl;
import com.hp.apmagent.model.Event;
import com.hp.apmagent.model.Job;
import com.hp.apmagent.model.lpolicy.AppCatalogItem;
import com.hp.apmagent.pinning.DeviceLocationReporter;
import com.hp.apmagent.receiver.AgentDeviceAdminReceiver;
import com.hp.apmagent.receiver.LighthouseForwardReceiver;
import com.hp.apmagent.utils.DeviceUtils;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.apmagent.utils.NotificationHelper;
import com.hp.apmagent.utils.PhoneStatePermission;
import com.hp.apmagent.utils.StoragePaths;
import com.hp.deviceinfo.DeviceInfo;
import com.hp.util.CryptoUtils;
import com.hp.util.Logger;
import com.hp.lhagent.data.security.KeyManager;
import com.hp.lhagent.data.security.SecurePreferences;

public class LighthouseApplication extends Application {

    private static final String logTag = LighthouseApplication.class.getSimpleName();
    /**
     * Read at call time by configureApiUrls, so a later change takes effect only when that method
     * runs again.
     */
    public static String serverUrl = "";
    public static ComponentName receiverComponent;
    /**
     * Set at the very start of onCreate; getAppContext returns null before then.
     */
    private static Context appContext;
    private static LighthouseForwardReceiver userPresentReceiver;
    /**
     * initializeServices fills this with the device serial number (DeviceUtils.getSerialNumber)
     * only while it is empty, so a value set earlier is kept.
     */
    public static String cachedSerial;
    /**
     * Set true only on the pre-Android-10 path once services start; the Android 10 and later path
     * never touches it and leaves it false.
     */
    private boolean initialized = false;

    public static boolean isOnline = false;
    public static boolean isReady = false;

    /**
     * Slots 0 through 7 all receive the same URL, and ApiUrl.getInstance is fetched afresh for
     * each slot.
     */
    public static void configureApiUrls(Context context) {
        ApiUrl.getInstance(context).setApiUrl(0, serverUrl);
        ApiUrl.getInstance(context).setApiUrl(1, serverUrl);
        ApiUrl.getInstance(context).setApiUrl(2, serverUrl);
        ApiUrl.getInstance(context).setApiUrl(3, serverUrl);
        ApiUrl.getInstance(context).setApiUrl(4, serverUrl);
        ApiUrl.getInstance(context).setApiUrl(5, serverUrl);
        ApiUrl.getInstance(context).setApiUrl(6, serverUrl);
        ApiUrl.getInstance(context).setApiUrl(7, serverUrl);
    }

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        // Must come first, because everything below, including initializeServices and
        // getAppContext, relies on appContext.
        appContext = getApplicationContext();
        try {
            PackageManager pm = appContext.getPackageManager();
            ApplicationInfo ai;

            ai = pm.getApplicationInfo(appContext.getPackageName(), 0);
            Logger.debug(logTag, "Is application system app? " + ((ai.flags &
                        ApplicationInfo.FLAG_SYSTEM) != 0));
            // FLAG_SYSTEM marks an app installed on the system image. The sender id and OS name
            // picked here are global values in StoragePaths. If the package lookup fails, both
            // keep whatever they held before.
            if((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0){
                // This is a System App!
                StoragePaths.senderId = "YOUR_SYSTEM_SENDER_ID";
                StoragePaths.osName = "A4B-OEM";
            } else {
                StoragePaths.senderId = "YOUR_SENDER_ID";
                StoragePaths.osName = "Android";
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        Logger.debug(logTag, "Into onCreate()");

        LighthouseApplication.receiverComponent = new ComponentName(appContext,
                AgentDeviceAdminReceiver.class);

        // On Android 10 and later, services start with no serial-number check at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            initializeServices();
        } else {
            boolean serialNumberExists = DeviceInfo.getInstance(this).hasStoredSerialNumber();
            Logger.debug(logTag, "Serial number exists status " + serialNumberExists);
            if (!serialNumberExists) {
                // Serial number is not stored yet. Check for permissions
                boolean hasPermission = PhoneStatePermission.hasPermission(this);
                if (hasPermission) {
                    // Permission available, get the device serial number
                    String serialNumber = DeviceUtils.getSerialNumber();

                    // The literal unknown, in any case, or an empty value counts as no serial, and
                    // services then stay off for this process.
                    if (serialNumber.equalsIgnoreCase("unknown") || TextUtils.isEmpty(serialNumber)) {
                        // Serial number is not found
                        Logger.debug(logTag, "Serial number is not found");
                        initialized = false;
                    } else {
                        Logger.debug(logTag, "Serial number found " + serialNumber);
                        // Serial number found, initialize services
                        initializeServices();
                        initialized = true;
                    }
                } else {
                    // Permission not available, cannot get the device serial number
                    initialized = false;
                }
            } else {
                // Serial number is already stored
                initializeServices();
                initialized = true;
            }
        }

        super.onCreate();
    }

    /**
     * Runs the start-up sequence in a fixed order. Jobs are restored before preferences are
     * migrated and keys are set up and saved. API URLs are configured before any network work.
     * Stale in-progress jobs, catalog items and events are reset before the sync workers start, so
     * the workers begin from a clean state.
     */
    public void initializeServices() {
        SecurePreferences preferences = SecurePreferences.getInstance(appContext);
        try {
            // Passes -1 as the job id; any failure is printed and start-up carries on.
            Job.restoreJobsWithJobID(appContext, -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        preferences.migrateAgentPreferences();
        CryptoUtils.setDebugLogging(false);
        KeyManager keyManager = KeyManager.getInstance(appContext);
        keyManager.initialize();
        keyManager.save();

        configureApiUrls(appContext);

        Logger.debug(logTag, "Configured Server URL : "+ serverUrl);

        /* Resuming Password Expiry Notification from the previous launched state */
        int expireState = preferences.getInt("expireState", -1);
        // Only 0 and 1 re-show the expiring or expired notification; -1, the default when nothing
        // is stored, and any other value show nothing.
        if (expireState == 0) {
            NotificationHelper.getInstance(appContext).showPasswordExpiringNotification();
        } else if (expireState == 1) {
            NotificationHelper.getInstance(appContext).showPasswordExpiredNotification();
        }

        // Set Serial number for app usage
        if(TextUtils.isEmpty(LighthouseApplication.cachedSerial)) {
            LighthouseApplication.cachedSerial =
                    DeviceUtils.getSerialNumber();
        }
        // Reset all jobs left in progress
        Job.resetJobStates(appContext);
        // Reset all catalog sync items left in progress
        AppCatalogItem.resetSyncStatus(appContext);

        // Reset all events left in progress
        Event.resetEventStates(appContext, "in_progress");

        // Starting the PendingSyncManager
        PendingSyncManager manager = PendingSyncManager.getInstance(this);
        manager.startWorkers();

        // Device admin is activated only while the anti-theft mode check returns true.
        if (LighthouseUtils.isAntiTheftModeOn(appContext)) {
            DeviceManager.getInstance(appContext).activateDeviceAdmin();
        }

        DeviceManager.getInstance(appContext).validateGcmKeyAsync(); // Revalidating gcm key

        DeviceLocationReporter.getInstance(appContext).registerRestrictionsReceiver();

    }


    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Listens for user-present and screen-on broadcasts on the application context, so the
     * receiver is not tied to any activity's lifetime.
     */
    public static void registerUserPresentReceiver(Context context) {
        Logger.debug(logTag, "Into registerUserPresentReceiver()");
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        userPresentReceiver = new LighthouseForwardReceiver();
        context.getApplicationContext().registerReceiver(userPresentReceiver, filter);
    }
    /**
     * When no receiver is registered, it only clears the field.
     */
    public static void unregisterUserPresentReceiver(Context context) {
        Logger.debug(logTag, "Into Un-registerUserPresentReceiver()");
        if(userPresentReceiver != null) {
            context.getApplicationContext().unregisterReceiver(userPresentReceiver);
        }
        userPresentReceiver = null;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Logger.warn(logTag,"onTrimMemory level:"+level);
        // The three running-memory levels are recorded, each with its own number and label; every
        // other level is only logged.
        switch (level) {
        case TRIM_MEMORY_RUNNING_MODERATE:
            AlarmScheduler.recordMemoryTrim(getApplicationContext(), TRIM_MEMORY_RUNNING_MODERATE, "RUNNING_MODERATE");
            break;
        case TRIM_MEMORY_RUNNING_LOW:
            AlarmScheduler.recordMemoryTrim(getApplicationContext(), TRIM_MEMORY_RUNNING_LOW, "RUNNING_LOW");
            break;
        case TRIM_MEMORY_RUNNING_CRITICAL:
            AlarmScheduler.recordMemoryTrim(getApplicationContext(), TRIM_MEMORY_RUNNING_CRITICAL, "RUNNING_CRITICAL");
            break;
        }
    }
}
