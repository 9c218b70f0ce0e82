package com.hp.apmagent.device;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.reflect.TypeToken;
import com.hp.apmagent.LighthouseApplication;
import com.hp.apmagent.activity.AgentLoginActivity;
import com.hp.apmagent.analytics.collector.DeviceStatsCollector;
import com.hp.apmagent.analytics.scheduler.AlarmScheduler;
import com.hp.apmagent.analytics.scheduler.SyncSettings;
import com.hp.apmagent.jobs.DeviceManager;
import com.hp.apmagent.jobs.EnrollmentManager;
import com.hp.apmagent.json.JsonParser;
import com.hp.apmagent.model.AlertCommandOptions;
import com.hp.apmagent.model.DeviceAppItem;
import com.hp.apmagent.model.ErrorDescription;
import com.hp.apmagent.model.Event;
import com.hp.apmagent.model.EventPayload;
import com.hp.apmagent.model.Job;
import com.hp.apmagent.model.JobResponseWrapper;
import com.hp.apmagent.model.LocationProperties;
import com.hp.apmagent.model.Result;
import com.hp.apmagent.model.SoftwareInventory;
import com.hp.apmagent.model.SoftwareInventoryItem;
import com.hp.apmagent.model.lpolicy.AppCatalog;
import com.hp.apmagent.model.lpolicy.AppCatalogItem;
import com.hp.apmagent.network.NetworkManager;
import com.hp.apmagent.receiver.LighthouseReceiver;
import com.hp.apmagent.receiver.NewLighthouseReceiver;
import com.hp.apmagent.utils.AgentPrefs;
import com.hp.apmagent.utils.ErrorMessages;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.apmagent.utils.NotificationHelper;
import com.hp.util.DateUtils;
import com.hp.util.Logger;
import com.hp.lhagent.data.security.KeyManager;
import com.hp.lhagent.data.security.SecurePreferences;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Singleton class for  phone events to send to server
 */
public class DeviceManager2 implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * Log tag passed to every Logger call in this class; alarmDevice also uses it as the wake
     * lock tag.
     */
    private static final String TAG = DeviceManager2.class.getSimpleName();

    // Set when the location client fails to connect
    private boolean connectionFailed;

    /**
     * Filled by createLocationRequest when the location client connects and passed to
     * requestLocationUpdates in onConnected; it stays null until the first connection.
     */
    private LocationRequest locationRequest;

    /**
     * Every system service, preference store and stored-item call here goes through this context.
     */
    private Context context = null;

    /**
     * Used only for the one-shot location timeout alarm that getDeviceLocation sets and
     * cancelLocationUpdateCheck cancels; the repeating alarms go through LighthouseUtils instead.
     */
    private AlarmManager alarmManager = null;

    /**
     * Preference store holding byod_selection, the cached current location and the policy flags
     * written by the job handlers.
     */
    private SecurePreferences settings = null;

    /**
     * Fused location client with this object registered as its connection callback and failure
     * listener, so connect() leads to onConnected or onConnectionFailed.
     */
    private GoogleApiClient locationClient = null;


    /**
     * Non-null exactly while an alert sound is active: alarmDevice will not start a second sound
     * while it is set, and stopAlarm releases it and sets it back to null.
     */
    private MediaPlayer mediaPlayer = null;

    /**
     * Alarm stream volume read before alarmDevice raises it to maximum; stopAlarm writes this
     * value back.
     */
    private int previousVolume = 0;

    /**
     * Calls stopAlarm once the alert duration has elapsed; stopAlarm cancels it, so an early stop
     * leaves no scheduled task behind.
     */
    private Timer soundTimer = null;

    /**
     * Screen-dim wake lock acquired while the alert sound plays; stopAlarm releases it only if it
     * is still held.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Receiver created by registerVolumeListener; it unregisters itself after the first volume
     * change it sees.
     */
    private BroadcastReceiver volumeReceiver;

    /**
     * In-memory copy of the stored software inventory, keyed by package name. Any method that
     * finds it empty reloads it through loadInventoryCache, and sendSoftwareInventoryEvent empties
     * it, so an empty map means "not loaded" rather than "no apps".
     */
    private HashMap<String, SoftwareInventoryItem> inventoryCache;

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static DeviceManager2 instance;

    private KeyManager secureStorage;

    /**
     * Builds the location client but does not connect it; getDeviceLocation connects it only when
     * it needs a fresh fix.
     */
    protected DeviceManager2(final Context context) {
        Logger.debug(TAG, "Into DeviceManager constructor");
        this.context = context;
        this.alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        this.settings = SecurePreferences.getInstance(this.context);

        this.locationClient = new GoogleApiClient.Builder(this.context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();


        this.inventoryCache = new HashMap<String, SoftwareInventoryItem>();

        secureStorage = KeyManager.getInstance(this.context);

    }

    protected DeviceManager2() {

    }

    /**
     * Creates the instance on first use with the given context; later calls return the same object
     * and ignore the context they pass.
     */
    public static DeviceManager2 getInstance(Context context){
        if (instance == null) {
            instance = new DeviceManager2(context);
        }

        return instance;
    }

    /**
     * Starts alarm for heart beat 2.0
     */
    public void startHeartbeat2() {

        Logger.debug(TAG, "Into startHeartbeat() method");
        // The interval is read from AgentPrefs on every call, so a changed preference takes effect
        // the next time the heartbeat is started.
        int heartBeatInterval = AgentPrefs.getHeartbeat(this.context);
        Logger.debug(TAG, "Into startHeartbeat() heartbeat set for : " + heartBeatInterval + " minutes.");

        // Request code shared with stopHeartbeat2; the cancel only finds this alarm when both the
        // code and the action match.
        int reqCode = 69696969;

        Intent alarmIntent = new Intent(this.context.getApplicationContext(), NewLighthouseReceiver.class);

        // stopHeartbeat2 passes this same action and request code to cancelAlarm; changing one
        // side alone leaves the heartbeat alarm running.
        alarmIntent.setAction("updateEvent");
        // The request code, alarm type and interval travel as extras, so the receiver gets the
        // schedule parameters together with the broadcast.
        alarmIntent.putExtra("req_code", reqCode);
        alarmIntent.putExtra("alarm_type", AlarmManager.RTC_WAKEUP);
        alarmIntent.putExtra("interval_time", heartBeatInterval);

        // Hold alarm intent as pending since it is sent to alarm manager app
        PendingIntent pIntent;
        // FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent and replaces its extras, so
        // calling this again with a new interval updates the intent instead of creating a second
        // one.
        pIntent = PendingIntent.getBroadcast(this.context,
                reqCode,
                alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Logger.debug(TAG, "EventDebugger - setRepeatingAlarm called from heartbeat");
        // LighthouseUtils schedules the repeating alarm; RTC_WAKEUP makes it wake the device when
        // it fires.
        LighthouseUtils.setRepeatingAlarm(this.context, heartBeatInterval, AlarmManager.RTC_WAKEUP, pIntent);

    }


    /**
     * Stops alarm for heart beat 2.0
     */
    public void stopHeartbeat2() {

        Logger.debug(TAG, "Into stopHeartbeat() method");
        int reqCode = 69696969;
        LighthouseUtils.cancelAlarm(this.context.getApplicationContext(), "updateEvent", reqCode);
    }

    /**
     * Alarm that will trigger polling.
     */
    public void startJobPolling() {
        Logger.debug(DeviceManager2.TAG, "in startJobPolling check");
        Logger.debug(DeviceManager2.TAG, "EventDebugger - Into startJobPolling() method");
        // Cancels any existing polling alarm first, so repeated calls replace the alarm instead of
        // adding a second one.
        stopJobPolling();
        // returns interval in minutes
        int jobPollingInterval = AgentPrefs.getJobPoolingEvent(this.context);

        Intent alarmIntent = new Intent(this.context.getApplicationContext(), NewLighthouseReceiver.class);
        alarmIntent.setAction("jobPolling");

        // Must match the code in stopJobPolling, which this method itself calls first.
        int reqCode = 59595959;
        alarmIntent.putExtra("req_code", reqCode);
        alarmIntent.putExtra("alarm_type", AlarmManager.RTC_WAKEUP);
        alarmIntent.putExtra("interval_time", jobPollingInterval);

        // Hold alarm intent as pending since it is sent to alarm manager app
        PendingIntent pIntent;

        pIntent = PendingIntent.getBroadcast(this.context,
                reqCode,
                alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Logger.debug(DeviceManager2.TAG, "EventDebugger - Into startJobPolling() heartbeat set for " + jobPollingInterval + " minutes");
        LighthouseUtils.setRepeatingAlarm(this.context, jobPollingInterval, AlarmManager.RTC_WAKEUP, pIntent);
    }

    /**
     * Stops the alarm set for querying the event directory.
     */
    public void stopJobPolling() {
        int reqCode = 59595959;
        LighthouseUtils.cancelAlarm(this.context, "jobPolling", reqCode);
    }


    /**
     * starts a daily polling interval for update Software Inventory
     */
    public void startSoftwareInventoryPolling() {
        Logger.debug(DeviceManager2.TAG, "in update software inventory polling");

        // Code paired with stopSoftwareInventoryPolling; the two must stay equal for the cancel to
        // match.
        int reqCode = 29292929;
        int updatePollingInterval = 1440; // 1440 Minutes is a day

        Intent alarmIntent = new Intent(this.context.getApplicationContext(), NewLighthouseReceiver.class);
        alarmIntent.setAction("updateSoftwareInventoryEvent");
        alarmIntent.putExtra("req_code", reqCode);
        alarmIntent.putExtra("alarm_type", AlarmManager.RTC_WAKEUP);
        alarmIntent.putExtra("interval_time", updatePollingInterval);

        // Hold alarm intent as pending since it is sent to alarm manager app
        PendingIntent pIntent;

        // Unlike startJobPolling, this method does not cancel first; a repeated call instead
        // reuses the matching PendingIntent through FLAG_UPDATE_CURRENT.
        pIntent = PendingIntent.getBroadcast(this.context,
                reqCode,
                alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Logger.debug(DeviceManager2.TAG, "EventDebugger - Into startSoftwareInventoryPolling()  set for " + updatePollingInterval + " minutes");
        LighthouseUtils.setRepeatingAlarm(this.context, updatePollingInterval, AlarmManager.RTC_WAKEUP, pIntent);
    }


    /**
     * Stops the alarm set for updating Software inventory Hint use this method when updateSoftwareInventory is set to false
     */

    public void stopSoftwareInventoryPolling() {
        int reqCode = 29292929;
        LighthouseUtils.cancelAlarm(this.context, "updateSoftwareInventoryEvent", reqCode);

    }


    /**
     * Take care of re-sending the EventPayLoad
     */
    public void sendSoftwareInventoryData(){
        // Decides whether app-utilization collection and device-app sync run, based on BYOD and
        // the two sync flags that handleSoftwareInventory writes; handleConfigChanges and
        // changeDeviceOwnership call it after they update those flags.
        Logger.debug(TAG, "SoftwareInventory  sendSoftwareInventoryData() called");

        // BYOD devices never collect either kind of data: the outer else branch stops collection
        // and deletes the stored DeviceAppItem rows.
        boolean isBYOD = settings.getBoolean("byod_selection", false);
        boolean isAppUtilDebugEnabled = LighthouseUtils.isAppUtilizationEnabled(context);
        boolean isMobileAppSyncEnabled = SyncSettings.isMobileAppSyncEnabled(context);
        boolean isMobileAppUtilSyncEnabled = SyncSettings.isMobileAppUtilSyncEnabled(context);
        Logger.debug(TAG, "SoftwareInventory isBYOD:" + isBYOD +
                ", isAppUtilDebugEnabled:" + isAppUtilDebugEnabled +
                ", isMobileAppSyncEnabled:" + isMobileAppSyncEnabled +
                ", isMobileAppUtilSyncEnabled " + isMobileAppUtilSyncEnabled);
        if (!isBYOD) {
            /*
                Start app util and software inventory if enabled
             */
            if(isAppUtilDebugEnabled && isMobileAppUtilSyncEnabled){
                // Usage access is requested only when both the debug switch and the server sync
                // flag are on. ensureUsageAccess may open the usage-access settings screen as a
                // side effect and returns false until access has been granted.
                boolean isPermitted = ensureUsageAccess(context);
                Logger.debug(TAG, "SoftwareInventory appUtil usage permission " + isPermitted);
                if (isPermitted) {
                    long timeStamp = System.currentTimeMillis();
                    // The app-utilization alarm is scheduled from the current time; when access is
                    // not granted, nothing is scheduled and nothing is stopped.
                    LighthouseUtils.scheduleAppUtilAlarm(context, timeStamp);
                }
            } else {
                Logger.debug(TAG, "SoftwareInventory isAppUtilizationCollectionEnabled or isMobileAppUtilSyncEnabled false");
                // Either flag being off stops any running app-utilization service.
                LighthouseUtils.stopAppUtilService(context);
            }

            // Device-app sync does not depend on the utilization flags. Example: a config that
            // disables only 11.7 stops utilization, but this branch still schedules the sync.
            if(isMobileAppSyncEnabled){
                // Trigger an event to send device information
                // and software Inventory data
                 DeviceStatsCollector.getInstance(context).scheduleDeviceAppSync();

            } else {
                // Clean the DB as data is not being used
                DeviceAppItem.delete(context, DeviceAppItem.CONTENT_URI,null,null );
            }
        } else {
            Logger.debug(TAG, "SoftwareInventory stop app util alarm from isBYOD");
            LighthouseUtils.stopAppUtilService(context);
            // Clean the DB as data is not being used
            DeviceAppItem.delete(context, DeviceAppItem.CONTENT_URI,null,null );
        }

    }

    /**
     * Takes care of the software inventory sync settings
     * @param enabled
     */
    private void handleSoftwareInventory(boolean enabled, JSONArray dataClass) throws JSONException {
        // Example: enabled with ["11.8"] ends with app sync off and app-utilization sync on;
        // enabled with ["11.7", "11.8"] ends with both off; disabled turns both off and ignores
        // the list entirely.
        Logger.debug(TAG, "*** Into handlesoftwareInventoryJob() " + enabled);
        // if softwareInventory is enabled(true) update the key value as true in the map or update the key value as false.
        // check if disabledDataClasses are present. If so verify if 11.7 and 11.8 are disabled. update for specific dataclasses
        // Any other software inventory related data class are not supported as of now.
        if (enabled){
            SyncSettings.setMobileAppSyncEnabled(context,true);
            SyncSettings.setMobileAppUtilSyncEnabled(context,true);
            // A null or empty array leaves both flags on.
            if (dataClass != null && dataClass.length() > 0) {
                for (int i = 0; i < dataClass.length(); i++) {
                    Logger.debug(TAG, i + "DataClass: " + dataClass.getString(i));
                    switch (dataClass.getString(i)) {
                        case "11.8":
                            SyncSettings.setMobileAppSyncEnabled(context,false);
                            break;
                        case "11.7":
                            SyncSettings.setMobileAppUtilSyncEnabled(context,false);
                            break;
                    }
                }
            }

        }else{
            SyncSettings.setMobileAppSyncEnabled(context,false);
            SyncSettings.setMobileAppUtilSyncEnabled(context,false);
        }
    }

    /**
     * Takes care of handling of device health
     * @param enabled
     */
    private void handleDeviceHealth(boolean enabled, JSONArray dataClass) throws JSONException {
        // Same pattern for the four device-health flags: all are switched on, then each listed
        // class switches one off. Example: enabled with ["11.5", "11.12"] leaves only storage and
        // network utilization on.
        Logger.debug(TAG, "*** Into handleDeviceHealth() " + enabled);

        if (enabled){
            SyncSettings.setMemorySyncEnabled(context,true);
            SyncSettings.setStorageSyncEnabled(context,true);
            SyncSettings.setBatterySyncEnabled(context,true);
            SyncSettings.setNetworkUtilSyncEnabled(context, true);
            if (dataClass != null && dataClass.length() > 0) {
                for (int i = 0; i < dataClass.length(); i++) {
                    Logger.debug(TAG, i + "DataClass: " + dataClass.getString(i));
                    switch (dataClass.getString(i)) {
                        case "11.10":
                            SyncSettings.setNetworkUtilSyncEnabled(context, false);
                            break;
                        case "11.12":
                            SyncSettings.setMemorySyncEnabled(context,false);
                            break;
                        case "11.5":
                            SyncSettings.setBatterySyncEnabled(context,false);
                            break;
                        case "11.11":
                            SyncSettings.setStorageSyncEnabled(context,false);
                            break;
                    }
                }
            }
        }else{
            // When disabled, all four flags go off and the data class list plays no part.
            SyncSettings.setMemorySyncEnabled(context,false);
            SyncSettings.setStorageSyncEnabled(context,false);
            SyncSettings.setBatterySyncEnabled(context,false);
            SyncSettings.setNetworkUtilSyncEnabled(context, false);
        }
    }

    /**
     * Starts alarm to gather location information
     */
    public void startLocationTracking() {

        // This repeating alarm goes to NewLighthouseReceiver with its own action, separate from
        // the one-shot LighthouseReceiver timeout used by the location job.
        Intent intent = new Intent(context.getApplicationContext(), NewLighthouseReceiver.class);
        intent.setAction("locationEventAction");
        int reqCode = 49494949;
        // Given in the same unit as the other setRepeatingAlarm callers, where 1440 is a day, so
        // this is 30 minutes.
        int locationUpdateInterval = 30;
        intent.putExtra("req_code", reqCode);
        intent.putExtra("alarm_type", AlarmManager.RTC_WAKEUP);
        intent.putExtra("interval_time", locationUpdateInterval);

        // Hold alarm intent as pending since it is sent to alarm manager app
        PendingIntent pIntent = PendingIntent.getBroadcast(this.context,
                reqCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Logger.debug(DeviceManager2.TAG, "EventDebugger - setRepeatingAlarm called from location updates");
        LighthouseUtils.setRepeatingAlarm(this.context, locationUpdateInterval, AlarmManager.RTC_WAKEUP, pIntent);
    }

    /**
     * Stops alarm for location tracking.
     */
    public void stopLocationTracking() {

        Logger.debug(TAG, "Into stopHeartbeat() method");
        int reqCode = 49494949;
        LighthouseUtils.cancelAlarm(this.context.getApplicationContext(), "locationEventAction", reqCode);
    }

    /**
     * Registers a receiver for the platform volume-changed broadcast, so that a volume change
     * during an alert stops it. Each call stores a new receiver object in volumeReceiver.
     */
    public void registerVolumeListener(final Context context){

        IntentFilter intentFilter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
        this.volumeReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                Logger.info(TAG, "Key Event OnRecieve intent.getAction() : " + intent.getAction());
                Logger.info(TAG, "intent.getExtras()  :  " + intent.getExtras());
                try {
                    if (intent.getAction().equalsIgnoreCase("android.media.VOLUME_CHANGED_ACTION")) {
                        // getInstance returns the existing singleton here, so this stops the same
                        // alert that registered the receiver.
                        DeviceManager2.getInstance(context).stopAlarm();
                        if (volumeReceiver != null) {
                            // Unregisters through the singleton's stored context; an
                            // IllegalArgumentException from this call is caught below and only
                            // logged.
                            DeviceManager2.this.context.unregisterReceiver((volumeReceiver));
                        }
                    }

                } catch (IllegalArgumentException e) {
                    // Error thrown by receiver if not registered, but all the same unregister is done.
                    Logger.debug(TAG, "Error in registerVolumeChangeListener: ", e);
                    e.printStackTrace();
                }
            }
        };
        context.registerReceiver(this.volumeReceiver, intentFilter);
    }


    /**
     * alarmDevice registers this receiver for screen on and off. Either change stops the alert,
     * and the receiver then unregisters itself, so it acts at most once per registration.
     */
    BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();
            Logger.debug(TAG, "Into onReceive of screenStateReceiver with action : " + intentAction);
            if (intentAction.equals(Intent.ACTION_SCREEN_ON) || intentAction.equals(Intent.ACTION_SCREEN_OFF)) {
                DeviceManager2.getInstance(DeviceManager2.this.context).stopAlarm();
                DeviceManager2.this.context.unregisterReceiver(screenStateReceiver);
            }
        }
    };

    /**
     * Method helpful in process location request received by LighthouseReceiver
     */
    public void checkLocationRequest() {
        // A client that is still connected has not yet gone through reportLocation, which
        // disconnects it. In that case this path stops the pending updates and reports the last
        // known location instead.
        Logger.debug(DeviceManager2.TAG, "In checkLocationRequest()");
        Logger.debug(DeviceManager2.TAG, "Is mGoogleApiClient connected? " + this.locationClient.isConnected()
                + " and not null " + (locationClient != null));

        boolean isBYOD = SecurePreferences.getInstance(this.context).getBoolean("byod_selection", false);
        if (!isBYOD && LighthouseUtils.isLocationTrackingEnabled(context) && locationClient != null && locationClient.isConnected()) {
            Logger.debug(DeviceManager2.TAG, "Still waiting for location request to come back. Terminate");
            // Removing the updates first keeps a late onLocationChanged from reporting a second
            // location after this one.
            removeLocationUpdates();
            Logger.debug(DeviceManager2.TAG, "//get last known location");

            // Either fine or coarse permission is enough to go on.
            if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // No location permission granted
                return;
            }
            Location location = LocationServices.FusedLocationApi.getLastLocation(locationClient);
            if (location != null) {
                Logger.debug(DeviceManager2.TAG, "Location: ("
                        + location.getLongitude() + "," + location.getLatitude() + ")");
            } else {
                // A new passive Location has latitude and longitude 0, so reportLocation treats it
                // as a failed lookup and uses error 265, because processLocation passes success
                // true.
                Logger.debug(DeviceManager2.TAG, "Location is null return 0,0");
                location = new Location(LocationManager.PASSIVE_PROVIDER);
                Logger.debug(DeviceManager2.TAG, "New location: ("
                        + location.getLongitude() + ", " + location.getLatitude() + ")");

            }
            // Report back to Lighthouse
            processLocation(location);
            // Once disconnected, the next getDeviceLocation with a stale cache has to connect
            // again.
            this.locationClient.disconnect();
        }
    }

    /**
     * CMD to query device for location information. Expecting a job object.
     *
     * @param job - A job object
     */
    @Deprecated
    public void getDeviceLocation(Job job) {

        // A null job is rejected before any work is done; jobs flagged as MDM functionality get a
        // failed reply with error 232 while the device admin is inactive, and location is not
        // touched.
        if (job == null) {
            throw new IllegalArgumentException("Required parameters can not be NULL #");
        }

        if (job.isMDMFunctionality() && !((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .isAdminActive(LighthouseApplication.receiverComponent)){
            sendJobResult("failed", "", 232, job.getJobType(), job);
            return;
        }

        // Only the cached-location branch fills this and replies here. The fresh-fix branch sends
        // no reply in this method; its result comes later from reportLocation, which is called
        // without this job.
        String methodResponse = "";

        SecurePreferences settings = SecurePreferences.getInstance(this.context);
        boolean isBYOD = settings.getBoolean("byod_selection", false);
        if (!isBYOD) {
            // A real lookup needs both tracking enabled and the location setting on; otherwise the
            // else branch replies at once.
            if (LighthouseUtils.isLocationTrackingEnabled(context) && LighthouseUtils.isLocationEnabled(this.context)) {
                // Defaults to -1 when nothing was cached, which makes the age computed below far
                // larger than 30 s and forces a new lookup.
                Long current_locationTimestamp = settings.getLong("currentLocationTimestamp", -1L);
                long currentTimeinMilli = System.currentTimeMillis();
                Logger.debug(DeviceManager2.TAG, "current calendar: " + currentTimeinMilli);
                Logger.debug(DeviceManager2.TAG, "current_locationTimestamp: " + current_locationTimestamp);
                Logger.debug(DeviceManager2.TAG, "difference: " + (currentTimeinMilli - current_locationTimestamp));

                // if latest location timestamp is less than 30 seconds send latest location
                if ((currentTimeinMilli - current_locationTimestamp) < 30 * 1000) {

                    // Example: a cache written 12,000 ms ago gives 12,000 < 30,000, so the cached
                    // values are returned; one written 45,000 ms ago leads to a new fix instead.
                    Logger.debug(DeviceManager2.TAG, "time difference is less than 30 seconds. Send cached location");
                    LocationProperties locationProps = new LocationProperties();
                    // Build location properties object from cached values
                    try {
                        // Rebuilds the reply from the values that reportLocation cached; a missing
                        // string key falls back to "0.0", which parses to 0.
                        locationProps.setTimeStamp(DateUtils.formatIsoUtc(settings.getLong("currentLocationTimestamp", 0L)));
                        locationProps.setLatitude(Double.parseDouble(settings.getString("currentLatitude", "0.0")));
                        locationProps.setLongitude(Double.parseDouble(settings.getString("currentLongitude", "0.0")));
                        locationProps.setAltitude(Double.parseDouble(settings.getString("currentAltitude", "0.0")));
                        locationProps.setPrecision(Float.parseFloat(settings.getString("currentAccuracy", "0.0")));
                    } catch (NumberFormatException nfex) {
                        Logger.debug(TAG, "NumberFormatException during location conversion", nfex);
                        // If a cached string fails to parse, the timestamp becomes the current
                        // time, and the fields after the failing one are never set.
                        locationProps.setTimeStamp(DateUtils.formatIsoUtc(currentTimeinMilli));
                    }

                    methodResponse = JsonParser.toJsonSimple(locationProps);
                    Logger.debug(DeviceManager2.TAG, "JsonResponse: " + methodResponse);
                    // A latitude of 0 means no location was cached
                    if (locationProps.getLatitude() != 0) {

                        DeviceManager.getInstance(this.context).putJobResponse("cmd-get-device-location", "finished", methodResponse, job);
                    } else {
                        // failed to report location
                        Result result = new Result();

                        // The failure reply carries error 230, with its text looked up through
                        // ErrorMessages, in place of the location JSON.
                        String status = "failed";
                        ErrorDescription errorDescription = new ErrorDescription();
                        errorDescription.setErrorCode(230);
                        errorDescription.setErrorText(ErrorMessages.getErrorMessage(this.context, errorDescription.getErrorCode()));
                        result.setError(errorDescription);
                        methodResponse = JsonParser.toJsonSimple(result);
                        DeviceManager.getInstance(this.context).putJobResponse("cmd-get-device-location", status, methodResponse, job);
                    }

                } else {
                    Logger.debug(DeviceManager2.TAG, "Time difference is greater than 30seconds. Getting new location");
                    // Request location and set a timeout alarm in case no update arrives
                    if (!this.locationClient.isConnected()) {
                        // connect() is asynchronous: onConnected later builds the request and asks
                        // for updates, and onLocationChanged reports the first fix. If the client
                        // is already connected, no new lookup or timeout is started.
                        this.locationClient.connect();

                        // One-shot timeout alarm sent to LighthouseReceiver;
                        // cancelLocationUpdateCheck rebuilds this same intent (action and code
                        // 19191919) when an update arrives in time.
                        Intent alarmIntent = new Intent(this.context.getApplicationContext(), LighthouseReceiver.class);
                        alarmIntent.setAction("locationUpdateCheck");
                        int reqCode = 19191919;
                        PendingIntent pIntent;
                        pIntent = PendingIntent.getBroadcast(this.context,
                                reqCode,
                                alarmIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);


                        // Setup alarm to fire off after 30 seconds only.
                        long startTime = System.currentTimeMillis() + (30 * 1000);

                        // set() fires once, 30,000 ms from now, and wakes the device.
                        this.alarmManager.set(AlarmManager.RTC_WAKEUP, startTime, pIntent);
                    }

                }

            } else {
                // Location setting off while tracking is on: a passive Location with latitude 0
                // and success false makes reportLocation reply failed with error 264 for this job.
                if (LighthouseUtils.isLocationTrackingEnabled(this.context)) {
                    reportLocation(new Location(LocationManager.PASSIVE_PROVIDER), false, job);
                } else {
                    // Tracking disabled: replies failed under the job's own type with error code
                    // 265, location services unavailable.
                    Result result = new Result();

                    result.setIsSuccess(false);
                    ErrorDescription errorDescription = new ErrorDescription();
                    errorDescription.setErrorCode(265);
                    errorDescription.setErrorText(ErrorMessages.getErrorMessage(this.context, 265));
                    result.setError(errorDescription);

                    methodResponse = JsonParser.toJsonSimple(result);
                    DeviceManager.getInstance(this.context).putJobResponse(job.getJobType(), "failed", methodResponse, job);

                }
            }
        }
    }



    /**
     * Sends every cached inventory item as one event. Returns false, without touching the cache,
     * when NetworkManager forbids sending, and returns true without sending when nothing is cached
     * even after a reload. A null event throws.
     */
    public boolean sendSoftwareInventoryEvent(Event event) {
        if (event == null) {
            throw new IllegalArgumentException("Event cannot be null");
        }
        if(!NetworkManager.canSend(this.context)){
            Logger.debug(TAG, "EventDebugger - Can not process software inventory event, Network restriction is enabled");
            return false;
        }

        Logger.debug(TAG, "In sendSoftwareInventoryEvent");

        // Initialize array to report
        ArrayList<SoftwareInventoryItem> inventoryItems = new ArrayList<SoftwareInventoryItem>();

        // If cache is empty rebuild it from disk
        if(this.inventoryCache.isEmpty()){
            // An empty cache is reloaded from storage first, so after an earlier drain the full
            // stored inventory is sent again.
            loadInventoryCache();
        }

        // Move the cached items into the list
        for(Iterator<Map.Entry<String, SoftwareInventoryItem>> cit = this.inventoryCache.entrySet().iterator(); cit.hasNext();){
            Map.Entry<String, SoftwareInventoryItem> itemEntry = cit.next();
            inventoryItems.add(itemEntry.getValue());
            // Entries are removed as they are copied, before the send result is known; a later
            // call rebuilds the map from storage.
            cit.remove();

        }

        if(inventoryItems.size() > 0){
            return sendInventoryEvent(event, inventoryItems);
        } else {
            // inventory is empty and there is nothing to report
            return true;
        }
    }







    /**
     * Shared reply helper: Result.getResult builds the result from status, payload and error code,
     * and toResultJson serializes it before it is stored against the given command and job.
     */
    public void sendJobResult(String status, String methodResponse, int errorCode, String cmd, Job job){
        Result result;
        result = Result.getResult(
                this.context, status, methodResponse, errorCode);

        DeviceManager.getInstance(this.context).putJobResponse(cmd, status, JsonParser.toResultJson(result), job);
    }


    /**
     * Sends the software inventory items as an event
     *
     *
     * @param inventoryItems	ArrayList of software inventory items
     */
    private boolean sendInventoryEvent(Event event, ArrayList<SoftwareInventoryItem> inventoryItems){

        // Initialize list
        EventPayload eventObj = new EventPayload();

        // Intialize parameters for event send
        String eventType = event.getEventType();

        // A TypeToken keeps the generic ArrayList<SoftwareInventoryItem> type, which a plain class
        // literal would lose to erasure, so the JSON serializer knows the element type.
        Type eventInventoryPayloadType = new TypeToken<ArrayList<SoftwareInventoryItem>>() {}.getType();
        String eventInventoryPayload = JsonParser.toJson(context, inventoryItems, eventInventoryPayloadType);

        Logger.debug(TAG, "Event payload :: " +eventInventoryPayload);

        boolean result = false;
        String rpcEventPayload = null;

        // build JSON from data
        eventObj.setEventType(eventType);
        eventObj.setEventPayload(eventInventoryPayload);
        // Every inventory event uses this fixed service key and info severity.
        eventObj.setServiceKey("/com.hp/swinv/app-inventory/v1");
        eventObj.setSeverity("info");

        // getEventResponse turns the payload object into a JSON string; sendEventAck sends it
        // together with the original event, and its boolean becomes this method's result.
        rpcEventPayload = Event.getEventResponse(this.context, eventObj); //Get json response


        // Sends the event
        result = EnrollmentManager.getInstance(context).sendEventAck(event, rpcEventPayload); //Passing json response as a string


        Logger.debug(TAG, "Was event a success: "+result);


        return result;
    }


    /**
     * Removes the fused location request.
     */
    public void removeLocationUpdates() {
        // Removes updates only while connected; an IllegalStateException from the client is logged
        // and swallowed, so callers may call this in any client state.
        Logger.debug(DeviceManager2.TAG, "Removing fused locatnetworkion api location request");
        try {
            if (locationClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, this);
            }
        } catch (IllegalStateException ise) {
            Logger.debug(TAG, "exception occurred", ise);
        }

    }

    /************************GOOGLE LOCATION API CALLBACKS*************************/

    @Override
    public void onConnected(Bundle bundle) {
        // Updates are requested only when the device is not BYOD and tracking is enabled;
        // otherwise the connection stays open with no request made.
        Logger.debug(DeviceManager2.TAG, "Location Connection Client is connected");
        boolean isBYOD = SecurePreferences.getInstance(this.context).getBoolean("byod_selection", false);
        if (!isBYOD && LighthouseUtils.isLocationTrackingEnabled(this.context)) {
            // Must run before requestLocationUpdates, which reads the locationRequest field that
            // this call fills.
            createLocationRequest();
            Logger.debug(DeviceManager2.TAG, "creating location request");


            if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // No location permission granted
                return;
            }
            // This object is passed as the listener, so each fix arrives in onLocationChanged.
            LocationServices.FusedLocationApi.requestLocationUpdates(this.locationClient,
                    this.locationRequest, this);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.debug(TAG, "Connection client failed connecting");
        this.connectionFailed = true;
        if (connectionResult.hasResolution()) {
            Logger.debug(TAG, "Location Connection has resolutions");
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

        Logger.debug(DeviceManager2.TAG, "Location connection closed");
    }

    @Override
    public void onLocationChanged(Location location) {
        // A fix that arrives in time cancels the 30 s timeout alarm before it is reported, so the
        // timeout path does not report a second location.
        boolean isBYOD = SecurePreferences.getInstance(this.context).getBoolean("byod_selection", false);
        if (!isBYOD && LighthouseUtils.isLocationTrackingEnabled(this.context)) {
            cancelLocationUpdateCheck();
            processLocation(location);
        }

    }

    /**
     * Reports the received client location
     *
     * @param location - Location
     */
    private void processLocation(Location location) {
        // Reports a real fix with success true and with no job attached.
        reportLocation(location, true, null);
    }

    /**
     * Works on a new thread: it stops updates and disconnects, caches latitude, longitude,
     * altitude, time and accuracy, then replies finished with the location JSON. When latitude is
     * exactly 0 it replies failed instead, with error 265 if success is true and 264 if it is false.
     */
    private void reportLocation(final Location location, final boolean success, final Job job) {

        Thread reportThread = new Thread() {
            public void run() {

                if (DeviceManager2.this.locationClient != null) {
                    removeLocationUpdates();
                    DeviceManager2.this.locationClient.disconnect();
                }
                String methodResponse = "";
                Logger.debug(DeviceManager2.TAG, "Location changed");
                Logger.debug(DeviceManager2.TAG, "Location provider: " + location.getProvider()
                        + "\nLocation time: " + location.getTime()
                        + "\nLocation longitude: " + location.getLongitude()
                        + "\nLocation latitude: " + location.getLatitude());

                LocationProperties jlocation = new LocationProperties();
                jlocation.setTimeStamp(DateUtils.formatIsoUtc(location.getTime()));
                jlocation.setLatitude(location.getLatitude());
                jlocation.setLongitude(location.getLongitude());
                jlocation.setAltitude(location.getAltitude());
                jlocation.setPrecision(location.getAccuracy());

                // Cache current location into the settings for future use
                final SecurePreferences.SecureEditor editor = DeviceManager2.this.settings.openEditor();
                // getDeviceLocation reads these keys back when a request comes within 30 s of
                // location.getTime(). A passive Location has time 0, so its cached entry never
                // counts as fresh.
                editor.putString("currentLatitude", String.valueOf(jlocation.getLatitude()));
                editor.putString("currentLongitude", String.valueOf(jlocation.getLongitude()));
                editor.putString("currentAltitude", String.valueOf(jlocation.getAltitude()));
                editor.putLong("currentLocationTimestamp", location.getTime());
                editor.putString("currentAccuracy", String.valueOf(jlocation.getPrecision()));
                editor.commit();

                methodResponse = JsonParser.toJsonSimple(jlocation);
                Logger.debug(DeviceManager2.TAG, "JsonResponse: " + methodResponse);

                // A latitude of 0 means no real location was obtained
                if (jlocation.getLatitude() != 0) {
                    String jobName = "cmd-get-device-location";
                    DeviceManager.getInstance(DeviceManager2.this.context).putJobResponse(jobName, "finished", methodResponse, job);
                } else {
                    // failed to report location
                    Result result = new Result();

                    String status;
                    ErrorDescription errorDescription = new ErrorDescription();
                    if(success == true){
                        status = "failed";
                        errorDescription.setErrorCode(265);
                    }else{
                        status = "failed";
                        errorDescription.setErrorCode(264);
                    }
                    errorDescription.setErrorText(ErrorMessages.getErrorMessage(context, errorDescription.getErrorCode()));
                    result.setError(errorDescription);
                    methodResponse = JsonParser.toJsonSimple(result);
                    DeviceManager.getInstance(DeviceManager2.this.context).putJobResponse("cmd-get-device-location", status, methodResponse, job);
                }

            }


        };
        reportThread.start();
    }

    /**
     * Cancel location timeout alarm
     */
    private void cancelLocationUpdateCheck() {
        // Rebuilds the exact PendingIntent used for the timeout in getDeviceLocation (same
        // receiver class, action and request code), so AlarmManager.cancel matches it and removes
        // it.
        Intent alarmIntent = new Intent(this.context
                .getApplicationContext(), LighthouseReceiver.class);
        alarmIntent.setAction("locationUpdateCheck");

        int reqCode = 19191919;
        PendingIntent pIntent = PendingIntent.getBroadcast(this.context,
                reqCode,
                alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        this.alarmManager.cancel(pIntent);
    }

    /**
     * create the location request
     */
    public void createLocationRequest() {
        // Fills the locationRequest field with a high-accuracy request and the chained numeric
        // values shown; onConnected calls this before it requests updates.
        this.locationRequest = LocationRequest.create();
        this.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(10000L)
                .setFastestInterval(5000L)
                .setMaxWaitTime(1000L)
                .setNumUpdates(1);
    }


    /**
     * Re-sends the application gold list using the stored catalog items
     *
     * @param job - A job object
     */
    @Deprecated
    public void resendAppGoldList(Context context, Job job){

        // Rebuilds an earlier gold-list job response: the job's own data supplies the catalog, the
        // stored items replace its gold list, and the previous state and error code carry over
        // into a new response saved on the job.
        Logger.debug(TAG, "retrying to send the application gold list");
        if (job == null)
            throw new IllegalArgumentException("Job object cannot be null");

        ArrayList<AppCatalogItem> goldList = null;

        // Each stored item is prepared for an update event before it is placed into the catalog
        // below.
        goldList = AppCatalogItem.restoreAll(context);
        if(goldList != null && goldList.size() > 0){
            for(AppCatalogItem item : goldList){
                item.prepareForUpdateEvent(context);
            }
        }


        Logger.debug(TAG, "old job response: " +job.getJobResponse());
        ErrorDescription errorDescription = null;
        String status = null;

        try {
            Type jobResponseWrapperType = new TypeToken<JobResponseWrapper>() {
            }.getType();

            // The stored response is a wrapper whose payload holds the previous result as a JSON
            // string and the previous processing state; both are parsed here.
            JobResponseWrapper respWrapper = (JobResponseWrapper) JsonParser.fromJsonObject(context, new JSONObject(job.getJobResponse()), jobResponseWrapperType);

            Type resultType = new TypeToken<Result>() {
            }.getType();

            // A stored string that is not valid JSON throws JSONException, which is handled at the
            // end before the job is modified.
            Result result = (Result) JsonParser.fromJsonObject(context,  new JSONObject(respWrapper.getJobResponse().getJobPayload().getResult()), resultType);


            JSONObject jobData = job.getJobPayload().getData();

            Type appCatalogType = new TypeToken<AppCatalog>() {
            }.getType();

            //construct app catalog object from job
            AppCatalog catalog = (AppCatalog) JsonParser.fromJsonObject(this.context, jobData, appCatalogType);


            //add the installed package version to the app catalog
            catalog.mGoldList = goldList;

            Type catalogType = new TypeToken<AppCatalog>() {
            }.getType();

            //get json string from the app catalog object
            String methodResponse = JsonParser.toJson(this.context, catalog, catalogType);


            // The previous state is kept; when the old result has no error, the error code becomes
            // -1.
            status = respWrapper.getJobResponse().getJobPayload().getState();
            errorDescription = result.getError();

            //convert to result
            Result jobResult = Result.getResult(context, status, methodResponse, (errorDescription != null) ? errorDescription.getErrorCode() : -1);
            //convert to job response
            methodResponse = Job.getJobResponse(context, JsonParser.toResultJson(jobResult), status, job);

            Logger.debug(TAG, "new job response: " +job.getJobResponse());

            // State and response are set on the job object first, then written out by updateJob.
            job.setProcessingState(status);
            job.setJobResponse(methodResponse);

            job.updateJob(context);
        } catch (JSONException e) {
            // Parse failures are only printed, and the job keeps its previous state and response.
            e.printStackTrace();
        }

    }


    /**
     * Get the App Catalog list from the Core and compare from the installed apps in the device and report the installed versions to Lighthouse
     *
     * @param job gold list item
     */
    @Deprecated
    public void processAppGoldList(Job job) {

        // Compares each catalog item with the installed packages and replies with the annotated
        // catalog. In TEST mode items only get a status; otherwise the stored catalog items are
        // purged and every item is saved with this job id and the SYNCED flag.
        Logger.debug(TAG, "Inside processAppGoldList # ");
        String methodResponse = "";
        String status;
        int errorCode = -1;

        if (job == null)
            throw new IllegalArgumentException("Job object should not be NULL!");

        if (job.isMDMFunctionality() && !((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .isAdminActive(LighthouseApplication.receiverComponent)){
            sendJobResult("failed", "", 232, job.getJobType(), job);
            return;
        }

        // The job id is saved with each item in the non-test branch.
        int jobId = job.getJobPayload().mJobId;
        JSONObject jobData = job.getJobPayload().getData();

        //Make sure there is content to parse
        if (jobData != null) {

            // Missing data, a null catalog, or a catalog that fails isValid all end with a failed
            // reply and error 206.
            Type appCatalogType = new TypeToken<AppCatalog>() {
            }.getType();
            //construct app catalog object from job
            AppCatalog catalog = (AppCatalog) JsonParser.fromJsonObject(this.context, jobData, appCatalogType);

            //Only if valid package id found
            if (null != catalog && true == catalog.isValid()) {

               //Check if test notification
                Logger.debug(TAG, "Parsed result " + catalog.toString());

                // TEST mode reports statuses only, and nothing is purged or stored. Installed apps
                // report their installed version; missing apps keep the catalog version.
                if(true == AppCatalog.AppGoldListMode.TEST.name().equals(catalog.mMode)) {
                    for (AppCatalogItem item : catalog.mGoldList) {
                        if (item.isPackageInstalled(this.context) == false) {
                            item.mStatus = AppCatalogItem.AppStatus.NOT_INSTALLED.name();
                        } else {
                            item.mStatus = AppCatalogItem.AppStatus.ALREADY_INSTALLED.name();
                            // Get the installed version
                            item.mAppVersion = LighthouseUtils.getPackageVersionName(this.context, item.mPackageName);
                        }
                    }
                }else{

                    // First purge any previous data
                    AppCatalogItem.deleteSettings(this.context);

                    // The store was purged just before this loop, so afterwards it holds only this
                    // catalog's items.
                    for (AppCatalogItem item : catalog.mGoldList) {

                        //check if package needs to be installed
                        if (item.isPackageInstalled(this.context) == false) {
                            item.mStatus = AppCatalogItem.AppStatus.NOT_INSTALLED.name();

                        } else {
                            Logger.debug(TAG, "app catalog item version: " + item.mAppVersion);

                            PackageInfo pinfo = LighthouseUtils.getPackageInfo(context, item.mPackageName);
                            Logger.debug(TAG, "app installed package version: " + pinfo.versionName);

                            //check if package needs to be updated
                            if (item.compareVersion(pinfo.versionName, item.mAppVersion) < 0) { //item.mAppVersion is from catalog
                                // UPDATE_AVAILABLE items keep the catalog version in mAppVersion;
                                // only items that are already current get the installed version
                                // written back.
                                item.mStatus = AppCatalogItem.AppStatus.UPDATE_AVAILABLE.name();

                            } else {

                                //app installed correctly per requirements of catalog
                                item.mStatus = AppCatalogItem.AppStatus.ALREADY_INSTALLED.name();


                                //add the installed package version

                                item.mAppVersion = LighthouseUtils.getPackageVersionName(this.context, item.mPackageName);
                            }
                        }

                        //Save selected manifest related data in db
                        item.mJobId = jobId;
                        // Each item is saved as already synced, with the job id set just above.
                        item.setSyncStatusFlag(AppCatalogItem.Flags.SYNCED);
                        item.insertOrUpdateSetting(this.context);

                    }
                }

                catalog.prepareForUpdateEvent(this.context);

                //show app installed notification
                NotificationHelper.getInstance(this.context).showAppsReadyNotification();

                //send back to lighthouse for update

                // Serializes the annotated catalog as the finished reply.
                methodResponse = JsonParser.toJson(this.context, catalog, appCatalogType);
                status = "finished";

            } else {
                status = "failed";
                errorCode = 206;
            }

        } else {
            status = "failed";
            errorCode = 206;
        }
        // errorCode stays -1 on success; both failure branches set it to 206.
        sendJobResult(status, methodResponse, errorCode, job.getJobType(), job);

    }

    /**
     * Send an alert the alarm sound and notification
     *
     * @param job - A job object.
     *
     */

    @Deprecated
    public void alarmDevice(Job job) {
        // Plays a looping alarm sound at maximum alarm volume when audible, may show a
        // notification, and replies to the job at once. The sound ends when the timer fires, the
        // volume changes, the screen turns on or off, or setup fails; each of these calls stopAlarm.
        Logger.debug(TAG, "Into alarmDevice() method");

        if (job == null) {
            throw new IllegalArgumentException("Required parameters can not be NULL #");
        }

        if (job.isMDMFunctionality() && !((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .isAdminActive(LighthouseApplication.receiverComponent)){
            sendJobResult("failed", "", 232, job.getJobType(), job);
            return;
        }

        String caption = null, message = null;
        boolean isAudible = false;
        // Also the value used when options cannot be parsed: 30000 is outside the accepted 1 to
        // 300 range, so the timer below falls back to 30 seconds.
        int soundDuration = 30000;

        JSONObject jobData = job.getJobPayload().getData();
        Result result = new Result();
        if (null != jobData) {

            Type alertOptType = new TypeToken<AlertCommandOptions>() {
            }.getType();

            AlertCommandOptions options = (AlertCommandOptions) JsonParser.fromJsonObject(this.context, jobData, alertOptType);

            message = (null != options) ? options.getMessage() : null;
            caption = (null != options) ? options.getCaption() : null;
            isAudible = (null != options) ? options.isAudible() : false;
            soundDuration = (null != options) ? options.getSoundDuration() : 30000;

            String status = "finished";

            ErrorDescription errorDescription = null;

            Logger.debug(TAG, "Into alarmDevice() method message : " + message);
            Logger.debug(TAG, "Into alarmDevice() method caption : " + caption);
            Logger.debug(TAG, "Into alarmDevice() method audible : " + isAudible);
            Logger.debug(TAG, "Into alarmDevice() method soundDuration : " + soundDuration);

            // While an alert is active, a second alert job is answered as successful without
            // starting another sound or notification.
            if (null != this.mediaPlayer) {
                Logger.debug(TAG, "Alarm already playing.");
                result.setIsSuccess(true);
                DeviceManager.getInstance(this.context).putJobResponse("cmd-exec-alert", status, JsonParser.toResultJson(result), job);
                return;
            }

            final AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

            // Get previous volume
            this.previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);

            // Turn the volume to MAX and reset when the alarm stops
            Uri alert;

            // Any failure in this block is caught below; it stops the alert and turns the reply
            // into failed with error 230. This includes a null alert URI, which makes
            // alert.toString() throw.
            try {
                // alert is default alarm sound
                alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

                // alternatively we can use RingtoneManager.TYPE_NOTIFICATION and TYPE_RINGTONE as well
                if (null == alert) {

                    // Fallback order is alarm sound, then notification sound, then ringtone.
                    alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    if (null == alert) {
                        // Notifications are not enabled or set.. fall back to ringtone
                        alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    }
                }

                Logger.debug(TAG, "Alert : " + alert.toString());

                this.mediaPlayer = new MediaPlayer();

                this.mediaPlayer.setDataSource(this.context, alert);


                // The volume is raised only when it is below the stream maximum; previousVolume
                // was read first, so stopAlarm can restore it in either case.
                if (this.previousVolume != audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)) {
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
                }

                // Set the stream type to Alarm
                this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);

                // Looping keeps the sound going until stopAlarm; only the timer and the receivers
                // end it.
                this.mediaPlayer.setLooping(true);
                // prepare() loads the data source synchronously, so start() below can be called
                // directly.
                this.mediaPlayer.prepare();

                // Register listener to return volume to previous level.. Assumption is user has not changed it
                registerVolumeListener(this.context);

                final IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
                screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);

                // Registered before playback starts, so a screen change during the alert stops it.
                this.context.registerReceiver(this.screenStateReceiver, screenStateFilter);


                //Get a wake lock to make sure the sound is played all the way
                PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
                // stopAlarm releases this wake lock when the alert ends.
                this.wakeLock = pm.newWakeLock((PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_DIM_WAKE_LOCK), TAG);


                if (null != wakeLock) {
                    wakeLock.acquire();
                }

                if (isAudible) this.mediaPlayer.start();

                // If notification then show now
                if ((null != caption && !caption.isEmpty())
                        || (null != message && !message.isEmpty())) {
                    // Notification id 3 is the one that stopAlarm cancels; it is shown when either
                    // the caption or the message is non-empty.
                    NotificationHelper.getInstance(this.context).showNotification(3, caption, message);
                }

                // Schedule timer to stop the alarm and return volume to the original value
                final TimerTask timerTask = new TimerTask() {

                    @Override
                    public void run() {
                        // When this occurs stop player and reset volume
                        stopAlarm();
                    }

                };

                // Create new timer
                this.soundTimer = new Timer();

                // Sound only enabled if less than 300 seconds
                int duration = (soundDuration >= 1 && soundDuration <= 300 ? soundDuration : 30) * 1000;
                // Example: soundDuration 45 gives 45,000 ms; 0, 301 and the default 30000 all give
                // 30,000 ms.
                this.soundTimer.schedule(timerTask, duration);


            } catch (Exception e) {
                e.printStackTrace();
                Logger.debug(TAG, "alarmDevice() failed.");
                // stopAlarm releases whatever was set up before the failure, including a player
                // that was created but not started, and restores the volume.
                stopAlarm();
                status = "failed";
            }

            if("finished".equals(status)){
                result.setIsSuccess(true);
            }else{
                result.setIsSuccess(false);
                errorDescription = new ErrorDescription();
                errorDescription.setErrorCode(230);
                errorDescription.setErrorText(ErrorMessages.getErrorMessage(this.context, errorDescription.getErrorCode()));
                result.setError(errorDescription);
            }

            // The reply is sent straight away, not when the sound ends.
            DeviceManager.getInstance(this.context).putJobResponse("cmd-exec-alert", status, JsonParser.toResultJson(result), job);

        }else{

            // No job data: replies failed with error 206, and nothing is played.
            result.setIsSuccess(false);
            ErrorDescription errorDescription = new ErrorDescription();
            errorDescription.setErrorCode(206);
            errorDescription.setErrorText(ErrorMessages.getErrorMessage(this.context, errorDescription.getErrorCode()));
            result.setError(errorDescription);

            DeviceManager.getInstance(this.context).putJobResponse("cmd-exec-alert", "failed", JsonParser.toResultJson(result), job);
        }
    }

    /**
     * Clear and stop alarm
     */
    public void stopAlarm() {

        // Stops on a new thread: restores the saved volume, stops and releases the player,
        // releases the wake lock, cancels the timer and removes notification 3. With no active
        // alert, only the volume reset, timer cancel and notification cancel take effect.
        Thread stopThread = new Thread() {
            public void run() {
                AudioManager audioManager = (AudioManager) DeviceManager2.this.context.getSystemService(Context.AUDIO_SERVICE);
                // Restores the alarm volume even when no player exists, using the last saved
                // previousVolume.
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, DeviceManager2.this.previousVolume, 0);

                synchronized (DeviceManager2.this) {
                    if (null != DeviceManager2.this.mediaPlayer) {
                        try {
                            if (DeviceManager2.this.mediaPlayer.isPlaying()) {
                                DeviceManager2.this.mediaPlayer.stop();
                            }
                        } catch (IllegalStateException e) {
                            // do nothing
                        } finally {
                            // Release runs in finally, so the player is freed even when stop()
                            // throws IllegalStateException.
                            DeviceManager2.this.mediaPlayer.release();
                            // Clearing the field is what lets alarmDevice accept the next alert.
                            DeviceManager2.this.mediaPlayer = null;
                            if(wakeLock != null && wakeLock.isHeld()){
                                wakeLock.release();
                            }
                        }
                    }

                    if (null != soundTimer) {
                        soundTimer.cancel();
                    }
                }

                NotificationHelper.getInstance(DeviceManager2.this.context).cancelNotification(3);
            }
        };

        stopThread.start();
    }

    /**
     * Add entry of new package to hashtable
     *
     * @param packageName - A string value for package name of added app
     */
    public boolean addPackage(String packageName) {

        // Reads the package's metadata into a new inventory item, stores it and updates the cache;
        // returns false only when the package manager does not know the name.
        Logger.debug(DeviceManager2.TAG, "Adding new package");
        boolean result = false;

        PackageManager pm = this.context.getPackageManager();

        try {
            android.content.pm.PackageInfo pinfo = pm.getPackageInfo(packageName, 0);
            SoftwareInventoryItem newItem = new SoftwareInventoryItem();
            newItem.package_name = pinfo.packageName;
            newItem.publisher = pinfo.packageName;
            File file = new File(pinfo.applicationInfo.sourceDir);
            // install_location is two levels above the APK path: /data/app/pkg-1/base.apk gives
            // /data/app/pkg-1, then /data/app.
            newItem.install_location = new File(file.getParent()).getParent();
            newItem.install_date = DateUtils.formatIsoUtc(pinfo.firstInstallTime);
            newItem.last_update = DateUtils.formatIsoUtc(pinfo.lastUpdateTime);
            newItem.version = pinfo.versionName;
            newItem.store_version = String.valueOf(pinfo.versionCode);
            newItem.name = (String) pm.getApplicationLabel(pinfo.applicationInfo);

            newItem.insertOrUpdateSoftware(this.context);

            // If cache not empty add it
            if (!inventoryCache.isEmpty()) {
                // A loaded cache gets the new entry directly; an empty cache is instead reloaded
                // from storage after the insert above.
                inventoryCache.put(packageName, newItem);
            } else {
                loadInventoryCache();
            }
            result = true;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package leaves result false, and nothing is stored.
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Update entry of new package to hashtable or add it
     *
     * @param packageName - A string value for package name of added app
     */
    public boolean updatePackage(String packageName) {
        // Refreshes the stored and cached entry of a known package; unknown packages are handed to
        // addPackage.
        boolean result = false;

        // An empty cache is reloaded first, so containsKey reflects the stored items.
        if (inventoryCache.isEmpty()) {
            loadInventoryCache();
        }

        if (inventoryCache.containsKey(packageName)) {

            SoftwareInventoryItem oldItem = inventoryCache.get(packageName);

            SoftwareInventoryItem newItem = new SoftwareInventoryItem();

            PackageManager pm = this.context.getPackageManager();

            try {
                android.content.pm.PackageInfo pinfo = pm.getPackageInfo(packageName, 0);
                newItem.package_name = pinfo.packageName;
                newItem.publisher = pinfo.packageName;
                File file = new File(pinfo.applicationInfo.sourceDir);
                newItem.install_location = new File(file.getParent()).getParent();
                newItem.install_date = DateUtils.formatIsoUtc(pinfo.firstInstallTime);
                newItem.last_update = DateUtils.formatIsoUtc(pinfo.lastUpdateTime);
                newItem.version = pinfo.versionName;
                newItem.store_version = String.valueOf(pinfo.versionCode);
                newItem.name = (String) pm.getApplicationLabel(pinfo.applicationInfo);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // If the package is no longer found, returns false and leaves both store and cache
                // unchanged.
                return result;
            }

            newItem.insertOrUpdateSoftware(this.context);

            inventoryCache.put(packageName, newItem);

            result = true;
        } else {
            result = addPackage(packageName);
        }

        return result;
    }

    /**
     * remove entry of new package to hashtable
     *
     * @param packageName - A string value for package name of removed app
     */
    public boolean removePackage(String packageName) {

        // Deletes the stored row and the cache entry; returns true only when the package was
        // known, and that result decides whether onPackageChanged announces a change.
        boolean result = false;

        if (inventoryCache.isEmpty()) {
            loadInventoryCache();
        }

        if (inventoryCache.containsKey(packageName)) {
            SoftwareInventoryItem oldItem = inventoryCache.get(packageName);
            SoftwareInventoryItem.delete(this.context, packageName);
            inventoryCache.remove(packageName);
            result = true;
        }

        return result;
    }

    /**
     * send a group of events to Lighthouse
     *
     *
     */
    public void sendAllSoftwareInventory() {
        // Takes a full snapshot of the installed non-system apps, saves it as the
        // SoftwareInventory, adds unknown packages to the cache and pushes the inventory-changed
        // event; BYOD devices skip all of this.
        SecurePreferences settings = SecurePreferences.getInstance(this.context);
        boolean isBYOD = settings.getBoolean("byod_selection", false);

        if (!isBYOD) {
            PackageManager pm = this.context.getPackageManager();
            ArrayList<android.content.pm.PackageInfo> packages = new ArrayList<android.content.pm.PackageInfo>(pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES));
            ArrayList<SoftwareInventoryItem> inventory = new ArrayList<SoftwareInventoryItem>();

            for (android.content.pm.PackageInfo pinfo : packages) {

                // Make sure is not System app
                if ((null != pinfo.applicationInfo.sourceDir) && !pinfo.applicationInfo.sourceDir.contains("/system")) {

                    // Reached only for a non-null APK path that does not contain /system, for
                    // example a path under /data/app but not one under /system/app.
                    SoftwareInventoryItem newItem = new SoftwareInventoryItem();

                    newItem.package_name = pinfo.packageName;
                    newItem.publisher = pinfo.packageName;
                    File file = new File(pinfo.applicationInfo.sourceDir);
                    newItem.install_location = new File(file.getParent()).getParent();
                    newItem.install_date = DateUtils.formatIsoUtc(pinfo.firstInstallTime);
                    newItem.last_update = DateUtils.formatIsoUtc(pinfo.lastUpdateTime);
                    newItem.version = pinfo.versionName;
                    newItem.store_version = String.valueOf(pinfo.versionCode);
                    newItem.name = (String) pm.getApplicationLabel(pinfo.applicationInfo);
                    inventory.add(newItem);

                    // Add to the cache if not already present
                    if (!inventoryCache.containsKey(newItem.package_name)) {
                        // Existing cache entries are left as they are, so for known packages the
                        // cache can hold older data than the snapshot.
                        inventoryCache.put(newItem.package_name, newItem);
                    }
                }

            }
            // Overwrite snapshot
            new SoftwareInventory(inventory).save(this.context.getApplicationContext());

            // The snapshot is saved before the event is pushed.
            Event.pushEvent(this.context, "trigger_inventory_change", "announce-inventory-changed");

        } else {
            Logger.debug(TAG, "Not sending S/W inventory since device is BYOD ");
        }

    }

    /**
     * Check any updates to software from boot
     */
    public void updateSoftwareInventoryFromBoot() {

        // After boot, compares the installed non-system apps with the cache: new and changed
        // packages are stored and cached, and a single inventory-changed event is pushed if
        // anything was written.
        SecurePreferences settings = SecurePreferences.getInstance(context);
        boolean isBYOD = settings.getBoolean("byod_selection", false);
        boolean isAdded = false;
        if (!isBYOD) {

            if (inventoryCache.isEmpty()) {
                loadInventoryCache();
            }

            PackageManager pm = this.context.getPackageManager();
            ArrayList<android.content.pm.PackageInfo> packagesInstalled = new ArrayList<android.content.pm.PackageInfo>(pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES));

            // For all packages in the snapshot
            for (android.content.pm.PackageInfo pinfo : packagesInstalled) {
                if ((null != pinfo.applicationInfo.sourceDir) && !pinfo.applicationInfo.sourceDir.contains("/system")) {
                    // Make sure already installed and no change or not installed
                    if (inventoryCache.containsKey(pinfo.packageName)) {
                        // equals on the cached and fresh items decides whether anything changed.
                        // Example: a version bump makes version differ, so the item is stored
                        // again and isAdded becomes true; equal items are not rewritten.
                        SoftwareInventoryItem oldItem = inventoryCache.get(pinfo.packageName);
                        SoftwareInventoryItem newItem = new SoftwareInventoryItem();

                        newItem.package_name = pinfo.packageName;
                        newItem.publisher = pinfo.packageName;
                        File file = new File(pinfo.applicationInfo.sourceDir);
                        newItem.install_location = new File(file.getParent()).getParent();
                        newItem.install_date = DateUtils.formatIsoUtc(pinfo.firstInstallTime);
                        newItem.last_update = DateUtils.formatIsoUtc(pinfo.lastUpdateTime);
                        newItem.version = pinfo.versionName;
                        newItem.store_version = String.valueOf(pinfo.versionCode);
                        newItem.name = (String) pm.getApplicationLabel(pinfo.applicationInfo);

                        // If not equal update to latest version
                        if (!oldItem.equals(newItem)) {
                            newItem.insertOrUpdateSoftware(this.context);
                            inventoryCache.put(pinfo.packageName, newItem);
                            isAdded = true;
                        }


                    } else {
                        // Packages missing from the cache are treated as new installs.
                        SoftwareInventoryItem newItem = new SoftwareInventoryItem();

                        newItem.package_name = pinfo.packageName;
                        newItem.publisher = pinfo.packageName;
                        File file = new File(pinfo.applicationInfo.sourceDir);
                        newItem.install_location = new File(file.getParent()).getParent();
                        newItem.install_date = DateUtils.formatIsoUtc(pinfo.firstInstallTime);
                        newItem.last_update = DateUtils.formatIsoUtc(pinfo.lastUpdateTime);
                        newItem.version = pinfo.versionName;
                        newItem.store_version = String.valueOf(pinfo.versionCode);
                        newItem.name = (String) pm.getApplicationLabel(pinfo.applicationInfo);

                        newItem.insertOrUpdateSoftware(this.context);
                        isAdded = true;
                        inventoryCache.put(newItem.package_name, newItem);
                    }
                }
            }

            // At most one event per boot scan, however many packages changed.
            if (isAdded) {
                Event.pushEvent(this.context, "trigger_inventory_change", "announce-inventory-changed");
            }
        } else {
            Logger.debug(TAG, "updateSoftwareInventoryFromBoot - Not sending S/W inventory since device is BYOD ");
        }
    }

    /**
     * Rebuilds the cache from every stored item; if two items share a package name, the one
     * restored last wins.
     */
    public void loadInventoryCache() {
        inventoryCache.clear();

        ArrayList<SoftwareInventoryItem> softwareList = SoftwareInventoryItem.restoreAll(context);

        for (SoftwareInventoryItem item : softwareList) {
            inventoryCache.put(item.package_name, item);
        }
    }

    /**
     * Maps a package broadcast action to addPackage, updatePackage or removePackage; an unknown
     * action does nothing. Store and cache are updated even on BYOD devices; only the
     * inventory-changed event is held back there.
     */
    public void onPackageChanged(final String packageName, final String eventType) {

        boolean isSend = false;

        // Check if S/W changed
        if (Intent.ACTION_PACKAGE_ADDED.equalsIgnoreCase(eventType)) {
            isSend = addPackage(packageName);
        }

        if (Intent.ACTION_PACKAGE_REPLACED.equalsIgnoreCase(eventType)) {
            isSend = updatePackage(packageName);
        }

        if (Intent.ACTION_PACKAGE_REMOVED.equalsIgnoreCase(eventType)) {
            isSend = removePackage(packageName);
        }

        if (isSend) {
            SecurePreferences settings = SecurePreferences.getInstance(this.context);
            boolean isBYOD = settings.getBoolean("byod_selection", false);
            if(!isBYOD){
                // Send to Lighthouse
                Event.pushEvent(this.context, "trigger_inventory_change", "announce-inventory-changed");

            }else{
                Logger.debug(TAG, "updateSoftwareInventory - Not sending S/W inventory since device is BYOD ");
            }
        }
    }

    /**
     * Sets the flag to enable or disable access to web history
     *
     * @param job - A job object.
     */
    public void changeWebHistoryPolicy(Job job) {

        // Replies finished with a success result; only an exception while reading the payload
        // changes the reply to failed, with error -1 and the exception message.
        Log.i("WEBHISTORY", "getWebHistory");
        if (job == null) {
            throw new IllegalArgumentException("Required parameters can not be NULL #");
        }
        Log.i("WEBHISTORY", "getWebHistory1");
        Result result = new Result();
        result.setIsSuccess(true);

        try {
            Logger.debug(TAG, "in Change web history Policy job");
            JSONObject jdata = job.getJobPayload().getData();

            DeviceManager.getInstance(this.context).putJobResponse(job.getJobType(), "finished", JsonParser.toResultJson(result), job);
        }
        catch (Exception e) {
            Log.i("WEBHISTORY", "getWebHistory3");
            Logger.debug(TAG, "Error in parsing json: ", e);
            ErrorDescription errorDescription = new ErrorDescription();
            errorDescription.setErrorCode(-1);
            errorDescription.setErrorText(e.getMessage());
            result.setIsSuccess(false);
            result.setError(errorDescription);

            DeviceManager.getInstance(this.context).putJobResponse(job.getJobType(), "failed", JsonParser.toResultJson(result), job);
        }
    }

    /**
     * Copies the payload's boolean disable_location_tracking into preferences under the same key
     * and replies finished; a missing or non-boolean value gives a failed reply with error -1.
     */
    public void changeLocationPolicy(Job job) {
        Result result = new Result();
        result.setIsSuccess(true);
        try {
            Logger.debug(TAG, "in Change location Policy job");
            JSONObject jdata = job.getJobPayload().getData();

            Logger.debug(TAG, "json object? " + jdata);
            boolean disableLocationTracking = jdata.getBoolean("disable_location_tracking");

            settings.openEditor().putBoolean("disable_location_tracking", disableLocationTracking).commit();
            DeviceManager.getInstance(this.context).putJobResponse(job.getJobType(), "finished", JsonParser.toResultJson(result), job);
        }
        catch (JSONException e) {
            Logger.debug(TAG, "Error in parsing json: ", e);
            ErrorDescription errorDescription = new ErrorDescription();
            errorDescription.setErrorCode(-1);
            errorDescription.setErrorText(e.getMessage());
            result.setIsSuccess(false);
            result.setError(errorDescription);

            DeviceManager.getInstance(this.context).putJobResponse(job.getJobType(), "failed", JsonParser.toResultJson(result), job);
        }
    }

    /**
     * Sets the flag to enable or disable submitting help requests
     *
     * @param job - A job object.
     */
    public void submitHelpRequestOption(Job job) {
        // A missing or non-boolean submit_help_request value ends in the catch, with the parser
        // message as the error text.
        Result result = new Result();
        result.setIsSuccess(true);

        try {
            Logger.debug(TAG, "in Submit Help Request Option job");
            JSONObject jdata = job.getJobPayload().getData();

            Logger.debug(TAG, "json object? " + jdata);

            boolean submitRequest = jdata.getBoolean("submit_help_request");


            settings.openEditor().putBoolean("submit_help_request", submitRequest).commit();

            DeviceManager.getInstance(this.context).putJobResponse(job.getJobType(), "finished", JsonParser.toResultJson(result), job);

        } catch (JSONException e) {
            Logger.debug(TAG, "Error in parsing json: ", e);
            ErrorDescription errorDescription = new ErrorDescription();
            errorDescription.setErrorCode(-1);
            errorDescription.setErrorText(e.getMessage());
            result.setIsSuccess(false);
            result.setError(errorDescription);

            DeviceManager.getInstance(this.context).putJobResponse(job.getJobType(), "failed", JsonParser.toResultJson(result), job);
        }
    }

    /**
     * Sets the flag to enable or disable device owner
     *
     * @param job - A job object.
     */
    public void changeDeviceOwnership(Job job) {
        // Stores the byod flag, then re-runs the collection switch and the full inventory
        // snapshot. Both of those read byod_selection, so the flag must be written first or they
        // would act on the old value.
        Result result = new Result();
        result.setIsSuccess(true);

        try {
            Logger.debug(TAG, "in change Device Ownership job");
            JSONObject jdata = job.getJobPayload().getData();

            Logger.debug(TAG, "json object? " + jdata);

            boolean isByod = jdata.getBoolean("byod");

            settings.openEditor().putBoolean("byod_selection", isByod).commit();

            sendSoftwareInventoryData();

            sendAllSoftwareInventory();

            DeviceManager.getInstance(this.context).putJobResponse(job.getJobType(), "finished", JsonParser.toResultJson(result), job);

        } catch (JSONException e) {
            Logger.debug(TAG, "Error in parsing json: ", e);
            ErrorDescription errorDescription = new ErrorDescription();
            errorDescription.setErrorCode(-1);
            errorDescription.setErrorText(e.getMessage());
            result.setIsSuccess(false);
            result.setError(errorDescription);

            DeviceManager.getInstance(this.context).putJobResponse(job.getJobType(), "failed", JsonParser.toResultJson(result), job);
        }
    }

    /**
     * Only the stored rows are deleted; inventoryCache is left as it is.
     */
    public void deleteAllSoftware() {
        int delete = SoftwareInventoryItem.deleteAll(this.context);
        Logger.debug(TAG, "items deleted: " + delete);
    }

    /**
     * Check if apps usage permission are provided for system app on devices with API level 21 and above. If not permission are not provided then take user to
     * settings page to enable the permission manually
     *
     * @param context
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean ensureUsageAccess(final Context context) {

        // Returns whether usage-stats access is granted and asks the user for it when it is not.
        // Returns false without checking below API 21, when app utilization is off, or on BYOD
        // devices.
        int sdkVersion = Build.VERSION.SDK_INT;
        boolean result = false;

        // Does nothing below api level 21
        if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        } else if(!LighthouseUtils.isAppUtilizationEnabled(this.context)){
            return false;
        } else if(settings.getBoolean("byod_selection", false)){
            return false;
        }

        final AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);

        // The app-op mode is read for this app's own uid and package.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName());

        // MODE_DEFAULT falls back to the PACKAGE_USAGE_STATS permission check; any other mode
        // counts as granted only when it is MODE_ALLOWED.
        if (mode == AppOpsManager.MODE_DEFAULT) {
            result = (context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED);
        } else {
            result = (mode == AppOpsManager.MODE_ALLOWED);
        }

        if (!result) {

            // Watches the op; once it becomes allowed, the watcher removes itself and starts
            // AgentLoginActivity in a fresh task.
            AppOpsManager.OnOpChangedListener onOpChangeListener = new AppOpsManager.OnOpChangedListener() {

                @TargetApi(Build.VERSION_CODES.KITKAT)
                @Override
                public void onOpChanged(String op, String packageName) {

                    if (appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                            Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED) {
                        appOps.stopWatchingMode(this);
                        Intent intent = new Intent(context, AgentLoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.getApplicationContext().startActivity(intent);
                    }
                }
            };

            appOps.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, context.getApplicationContext().getPackageName(), onOpChangeListener);
            // Opens the usage-access settings screen. This call still returns false, so a caller
            // such as sendSoftwareInventoryData schedules nothing until a later call finds access
            // granted.
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }

        return result;
    }

    /**
     * Takes care of  config changes received from cloud  with repect to user enrollment related
     * @param job
     */
    public void handleConfigChanges(Job job){
        // Applies the job's deviceConfig array: device-health and software-inventory entries set
        // their sync flags and rerun the dependent work, connectivity entries are stored by key,
        // and other keys are ignored. Either main key that is absent is reset to fully enabled.
        Result result = new Result();
        result.setIsSuccess(true);
        try {
            Logger.debug(TAG, "*** InTo handleConfigChanges job");
            JSONObject jdata = job.getJobPayload().getData();
            Logger.debug(TAG, "*** json object? param: " + jdata);
            JSONArray jDeviceConfigArray = jdata.getJSONArray("deviceConfig");
            Logger.debug(TAG, "*** json object? deviceConfig: " + jDeviceConfigArray);
            boolean isDeviceHealthfound = false;
            boolean isSoftwareInventoryfound = false;


            for (int i = 0; i < jDeviceConfigArray.length(); i++) {
                JSONObject jdevConfObj = jDeviceConfigArray.getJSONObject(i);
                String configKey = jdevConfObj.getString("configKey");
                boolean enabled = jdevConfObj.getBoolean("enabled");
                JSONArray dataClass = null;

                // disabledDataClasses is optional: when it is absent, getJSONArray throws and
                // dataClass stays null, which the handlers treat as no classes disabled.
                try{
                    dataClass = jdevConfObj.getJSONArray("disabledDataClasses");
                }catch (JSONException ignored)
                {
                    //Ignore
                }

                switch (configKey) {
                    case "deviceHealth":
                        handleDeviceHealth(enabled, dataClass);
                        // Runs after the device-health flags have been written.
                        AlarmScheduler.handleDeviceHealthConfigChange(this.context);
                        isDeviceHealthfound = true;
                        break;
                    case "softwareInventory":
                        handleSoftwareInventory(enabled, dataClass);
                        sendSoftwareInventoryData();
                        isSoftwareInventoryfound = true;
                        break;
                    case "connectivityWifi":
                        // Connectivity entries pass their key unchanged, so each choice is stored
                        // under the config key itself.
                        SyncSettings.setNetworkChoice(this.context, configKey, enabled);
                        break;
                    case "connectivityCellular":
                        SyncSettings.setNetworkChoice(this.context, configKey, enabled);
                        break;
                    case "connectivityMetered":
                        SyncSettings.setNetworkChoice(this.context, configKey, enabled);
                        break;
                    case "connectivityRoaming":
                        SyncSettings.setNetworkChoice(this.context, configKey, enabled);
                        break;
                }
            }

            //If no change received for any deviceConfig revert back to flags to default
            if(!isDeviceHealthfound){
                // Example: a config containing only connectivityWifi never sets either flag in the
                // loop, so all device-health and software-inventory flags are turned back on here.
                handleDeviceHealth(true, null);
                AlarmScheduler.handleDeviceHealthConfigChange(this.context);
            }
            if(!isSoftwareInventoryfound){
                handleSoftwareInventory(true, null);
                sendSoftwareInventoryData();
            }

            DeviceManager.getInstance(this.context).putJobResponse(job.getJobType(), "finished", JsonParser.toResultJson(result), job);
        }
        catch (JSONException e)
        {
            // A missing deviceConfig, configKey or enabled value ends here with a failed reply and
            // error -1; entries before the bad one have already been applied.
            Logger.debug(TAG, "Error in parsing json: ", e);
            ErrorDescription errorDescription = new ErrorDescription();
            errorDescription.setErrorCode(-1);
            errorDescription.setErrorText(e.getMessage());
            result.setIsSuccess(false);
            result.setError(errorDescription);

            DeviceManager.getInstance(this.context).putJobResponse(job.getJobType(), "failed", JsonParser.toResultJson(result), job);
        }
    }
}
