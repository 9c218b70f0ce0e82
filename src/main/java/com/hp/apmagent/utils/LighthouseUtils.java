/*
 * Static helpers shared across the agent. The agent's state lives in SecurePreferences under the
 * keys that the other classes read and write (is_enrolled, the key_is_*_done flags, token,
 * authentication_token, registrationID, server_url, disable_location_tracking, ...), plus a few
 * keys of its own for the anti-theft mode and the feature switches of the debug screen. It also
 * arms and cancels the repeating alarms that NewLighthouseReceiver and TMAppUtilizationReceiver
 * receive, asks for the push registration id, prompts for device admin and answers questions about
 * packages, location and the build's signature.
 */
package com.hp.apmagent.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.hp.apmagent.LighthouseApplication;
import com.hp.apmagent.receiver.NewLighthouseReceiver;
import com.hp.apmagent.receiver.TMAppUtilizationReceiver;
import com.hp.util.Logger;
import com.hp.lhagent.data.security.SecurePreferences;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

public final class LighthouseUtils {

    private static final String TAG = LighthouseUtils.class.getSimpleName();


    /**
     * Legacy "selectedServer" indexes, in the order of the debug screen's server list.
     */
    private static final String[] ENVIRONMENT_URLS = {"https://dev.server.example",
            "https://preprod.server.example", "https://qa.server.example", "https://prod.server.example"};

    private static final String ANTI_THEFT_MODE = "anti_theft_mode";
    private static final String SHOULD_CHECK_ANTI_THEFT = "should_check_anti_theft";
    private static final String UNIQUE_DEVICE_ID_ENABLED = "unique_device_id_enabled";
    private static final String UNENROLL_ON_GRACE_PERIOD = "unenroll_on_grace_period_exceeded";
    private static final String UNENROLLMENT_GRACE_PERIOD = "unenrollment_grace_period";
    private static final String OPTIONAL_APPS_ENABLED = "optional_apps_enabled";
    private static final String APP_UTILIZATION_ENABLED = "app_utilization_enabled";
    private static final String APP_UTIL_PERIOD = "app_util_collection_period";

    private LighthouseUtils() {
    }

    private static SecurePreferences prefs(Context context) {
        return SecurePreferences.getInstance(context);
    }

    // ----- enrollment state -----

    public static boolean isEnrolled(Context context) {
        return prefs(context).getBoolean("is_enrolled", false);
    }

    public static boolean isEnrolledOrAntiTheftModeOn(Context context) {
        return isEnrolled(context) || isAntiTheftModeOn(context);
    }

    public static boolean isRegistrationDone(Context context) {
        return prefs(context).getBoolean("key_is_registration_done", false);
    }

    public static boolean isApiNegotiationDone(Context context) {
        return prefs(context).getBoolean("key_is_api_negotiation_done", false);
    }

    public static boolean isProvisioningDone(Context context) {
        return prefs(context).getBoolean("key_is_provisioing_done", false);
    }

    /**
     * True when sign-in already gave an authentication_token, so loginUser need not sign in again.
     */
    public static boolean hasAuthToken(Context context) {
        return !TextUtils.isEmpty(prefs(context).getString("authentication_token", ""));
    }

    /**
     * The device token that authenticateDevice stored; sent as L-Device-Auth-Token.
     */
    public static String getAuthToken(Context context) {
        return prefs(context).getString("token", "");
    }

    public static boolean isAntiTheftModeOn(Context context) {
        return prefs(context).getBoolean(ANTI_THEFT_MODE, false);
    }

    public static void setAntiTheftMode(Context context, boolean on) {
        prefs(context).openEditor().putBoolean(ANTI_THEFT_MODE, on).commit();
    }

    /**
     * A new install checks once whether the device is known to the server (anti-theft); the check
     * is switched off after registration or when no server key is kept in /persist.
     */
    public static boolean shouldCheckForAntiTheft(Context context) {
        return prefs(context).getBoolean(SHOULD_CHECK_ANTI_THEFT, true);
    }

    public static void setShouldCheckAntiTheft(Context context, boolean check) {
        prefs(context).openEditor().putBoolean(SHOULD_CHECK_ANTI_THEFT, check).commit();
    }

    /**
     * Anti-theft keeps a key copy in the /persist partition that PersistKeystore writes, so it needs
     * that directory to be writable.
     */
    public static boolean isAntiTheftModeSupported(Context context) {
        File persistDir = new File("/persist/a4b/");
        return persistDir.isDirectory() && persistDir.canWrite();
    }

    /**
     * In anti-theft mode without a signed-in user only the command jobs (alert, locate, lock,
     * wipe) are accepted.
     */
    public static boolean isCommandOnlyMode(Context context) {
        return isAntiTheftModeOn(context) && !isEnrolled(context);
    }

    /**
     * The device was refused after the grace period: its enrollment state is dropped, so it can
     * be enrolled again, and a notification tells the user.
     */
    public static void handleDeviceUnauthorized(Context context) {
        Logger.warn(TAG, "Device unauthorized, resetting enrollment state");
        resetDeviceState(context);
        NotificationHelper.getInstance(context).showUnauthorizedNotification();
    }

    /**
     * Clears the stored agent state; the chosen server and the push registration id stay.
     */
    public static void resetDeviceState(Context context) {
        SecurePreferences preferences = prefs(context);
        String serverUrl = getServerUrl(context);
        String registrationId = getCachedRegistrationId(context);
        preferences.clear();
        preferences.openEditor().putString("server_url", serverUrl)
                .putString("registrationID", registrationId).commit();
    }

    // ----- server -----

    public static String getServerUrl(Context context) {
        return prefs(context).getString("server_url", "");
    }

    public static void setServerUrl(Context context, String serverUrl) {
        prefs(context).openEditor().putString("server_url", serverUrl).commit();
    }

    /**
     * The server URL without a trailing slash; ApiUrl appends "/" and the path.
     */
    public static String getBaseUrl(Context context) {
        String url = getServerUrl(context);
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    public static String getEnvironmentUrl(int index) {
        return index >= 0 && index < ENVIRONMENT_URLS.length ? ENVIRONMENT_URLS[index] : "";
    }

    public static boolean shouldShowServerInMenu(Context context) {
        return isAndroidDebugSigned(context);
    }

    /**
     * The client type sent at registration: the OS name chosen at start-up (system or store app).
     */
    public static String getClientType(Context context) {
        return StoragePaths.osName;
    }

    // ----- push registration -----

    public static String getCachedRegistrationId(Context context) {
        return prefs(context).getString("registrationID", "");
    }

    /**
     * Registers with the push service (blocking, never on the main thread) and stores the id under
     * registrationID, where registration reads the push key. Returns "" when registration fails.
     */
    public static String getPushRegistrationId(Context context) {
        try {
            String registrationId = GoogleCloudMessaging.getInstance(context).register(StoragePaths.senderId);
            prefs(context).openEditor().putString("registrationID", registrationId).commit();
            return registrationId;
        } catch (IOException e) {
            Logger.error(TAG, "Push registration failed", e);
            return "";
        }
    }

    // ----- feature switches -----

    public static boolean isUniqueDeviceIdEnabled(Context context) {
        return prefs(context).getBoolean(UNIQUE_DEVICE_ID_ENABLED, false);
    }

    public static void setUniqueDeviceIdEnabled(Context context, boolean enabled) {
        prefs(context).openEditor().putBoolean(UNIQUE_DEVICE_ID_ENABLED, enabled).apply();
    }

    public static boolean isUnenrollOnGracePeriodExceededEnabled(Context context) {
        return prefs(context).getBoolean(UNENROLL_ON_GRACE_PERIOD, true);
    }

    public static void setUnenrollOnGracePeriodExceededEnabled(Context context, boolean enabled) {
        prefs(context).openEditor().putBoolean(UNENROLL_ON_GRACE_PERIOD, enabled).apply();
    }

    /**
     * Minutes; only debug-signed builds read it, others use AppConfig.UN_ENROLLMENT_GRACE_PERIOD.
     */
    public static int getUnEnrollmentGracePeriod(Context context) {
        return prefs(context).getInt(UNENROLLMENT_GRACE_PERIOD, AppConfig.defaultGracePeriodMin);
    }

    public static void setUnenrollGracePeriod(Context context, int minutes) {
        prefs(context).openEditor().putInt(UNENROLLMENT_GRACE_PERIOD, minutes).apply();
    }

    /**
     * Set by the server's help-request job (DeviceManager2.submitHelpRequestOption).
     */
    public static boolean isSubmitCaseEnabled(Context context) {
        return prefs(context).getBoolean("submit_help_request", false);
    }

    public static void setSubmitCaseEnabled(Context context, boolean enabled) {
        prefs(context).openEditor().putBoolean("submit_help_request", enabled).apply();
    }

    public static boolean isOptionalAppsEnabled(Context context) {
        return prefs(context).getBoolean(OPTIONAL_APPS_ENABLED, false);
    }

    public static void setOptionalAppsEnabled(Context context, boolean enabled) {
        prefs(context).openEditor().putBoolean(OPTIONAL_APPS_ENABLED, enabled).apply();
    }

    public static boolean isAppUtilizationEnabled(Context context) {
        return prefs(context).getBoolean(APP_UTILIZATION_ENABLED, true);
    }

    public static void setAppUtilEnabled(Context context, boolean enabled) {
        prefs(context).openEditor().putBoolean(APP_UTILIZATION_ENABLED, enabled).apply();
    }

    /**
     * Days between two app-utilization uploads.
     */
    public static int getAppUtilCollectionTimePeriod(Context context) {
        return prefs(context).getInt(APP_UTIL_PERIOD, AppConfig.defaultAppUtilPeriodDays);
    }

    public static void setAppUtilPeriod(Context context, int days) {
        prefs(context).openEditor().putInt(APP_UTIL_PERIOD, days).apply();
    }

    /**
     * The server's location policy job stores disable_location_tracking.
     */
    public static boolean isLocationTrackingEnabled(Context context) {
        return !prefs(context).getBoolean("disable_location_tracking", false);
    }

    // ----- alarms -----

    /**
     * Arms a repeating alarm every intervalMinutes, the first one interval from now.
     * NewLighthouseReceiver calls this again on each alarm, so the period restarts from then.
     */
    public static void setRepeatingAlarm(Context context, int intervalMinutes, int alarmType, PendingIntent pendingIntent) {
        long interval = TimeUnit.MINUTES.toMillis(intervalMinutes);
        long now = (alarmType == AlarmManager.RTC_WAKEUP || alarmType == AlarmManager.RTC)
                ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(alarmType, now + interval, interval, pendingIntent);
        Logger.debug(TAG, "Repeating alarm set every " + intervalMinutes + " minutes");
    }

    /**
     * Cancels the alarm that was armed with a broadcast to NewLighthouseReceiver carrying this
     * action and request code (the extras play no part in matching).
     */
    public static void cancelAlarm(Context context, String action, int reqCode) {
        Intent intent = new Intent(action).setComponent(new ComponentName(context, NewLighthouseReceiver.class));
        cancelBroadcastAlarm(context, reqCode, intent);
    }

    private static void cancelBroadcastAlarm(Context context, int reqCode, Intent intent) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, reqCode, intent, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    private static Intent appUtilIntent(Context context) {
        return new Intent().setComponent(new ComponentName(context, TMAppUtilizationReceiver.class));
    }

    /**
     * Arms the app-utilization upload at triggerAtMillis, then every collection period;
     * TMAppUtilizationReceiver uploads on each alarm.
     */
    public static void scheduleAppUtilAlarm(Context context, long triggerAtMillis) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, appUtilIntent(context),
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerAtMillis,
                TimeUnit.DAYS.toMillis(getAppUtilCollectionTimePeriod(context)), pendingIntent);
    }

    public static void stopAppUtilService(Context context) {
        cancelBroadcastAlarm(context, 0, appUtilIntent(context));
    }

    // ----- device -----

    /**
     * Network calls block, so they must not run on the main thread.
     */
    public static void ensureNotMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Network request on the main thread");
        }
    }

    public static void launchDeviceAdminPrompt(Context context) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, LighthouseApplication.receiverComponent);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * True when the app is signed with an Android debug certificate.
     */
    public static boolean isAndroidDebugSigned(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (Signature signature : info.signatures) {
                X509Certificate cert = (X509Certificate) factory.generateCertificate(
                        new ByteArrayInputStream(signature.toByteArray()));
                if (cert.getSubjectX500Principal().getName().contains("CN=Android Debug")) {
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Unable to read the signing certificate", e);
        }
        return false;
    }

    /**
     * Phones stay in portrait; tablets follow the sensor.
     */
    public static void setActivityOrientation(Activity activity) {
        int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        activity.setRequestedOrientation(size >= Configuration.SCREENLAYOUT_SIZE_LARGE
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * The system location setting: true when the GPS or the network provider is on.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean isDeviceLocked(Context context) {
        return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    // ----- packages -----

    public static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        return getPackageInfo(context, packageName) != null;
    }

    public static String getPackageVersionName(Context context, String packageName) {
        PackageInfo info = getPackageInfo(context, packageName);
        return info != null ? info.versionName : null;
    }

    /**
     * First install time in ms, 0 when the package is not installed.
     */
    public static long getPackageInstallTime(Context context, String packageName) {
        PackageInfo info = getPackageInfo(context, packageName);
        return info != null ? info.firstInstallTime : 0;
    }
}
