/*
 * Sends the device's own events, one sender per trigger that EventQueue hands it: the heartbeats
 * (full, without storage, entering anti-theft), property changes, the device-unlocked event, the
 * app catalog status, the tracked location and the device hierarchy location. Each payload is built
 * from the model classes (DeviceProperties and its parts, Updates, AppCatalogItem,
 * LocationProperties), wrapped in an EventPayload whose event type is the one the pusher gave (the
 * code names no service key for these events, so that type serves as the key too) with severity
 * info, signed by Event.getEventResponse and posted through EnrollmentManager.sendEventAck, which
 * deletes the event row once the server has it. An event with nothing to report is deleted here.
 * triggerLocation asks LocationManager for one fix with a PendingIntent to LighthouseReceiver
 * (action locationUpdateCheckEvent) and sets a 30 s alarm (locationRequestTimedOutInEvent); the
 * manager services hand these back to onLocationIntent and onLocationTimeout.
 */
package com.hp.apmagent.device;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.hp.apmagent.jobs.EnrollmentManager;
import com.hp.apmagent.json.JsonParser;
import com.hp.apmagent.model.DeviceProperties;
import com.hp.apmagent.model.Event;
import com.hp.apmagent.model.EventPayload;
import com.hp.apmagent.model.LocationProperties;
import com.hp.apmagent.model.NetworkProperties;
import com.hp.apmagent.model.PeripheralProperties;
import com.hp.apmagent.model.StorageProperties;
import com.hp.apmagent.model.Updates;
import com.hp.apmagent.model.UserProperties;
import com.hp.apmagent.model.WLANProperties;
import com.hp.apmagent.model.WWANProperties;
import com.hp.apmagent.model.lpolicy.AppCatalog;
import com.hp.apmagent.model.lpolicy.AppCatalogItem;
import com.hp.apmagent.pinning.DeviceLocationReporter;
import com.hp.apmagent.receiver.LighthouseReceiver;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.util.DateUtils;
import com.hp.util.Logger;
import com.hp.deviceinfo.DeviceInfo;
import com.hp.lhagent.data.security.SecurePreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class DeviceManager {

    private static final String TAG = DeviceManager.class.getSimpleName();

    private static final long MEGABYTE = 1024 * 1024;

    private static DeviceManager instance;

    private final Context context;

    private DeviceManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceManager(context);
        }
        return instance;
    }

    /**
     * Heartbeats carry the device properties (the light heartbeat and the unlocked event without
     * storage), a property change carries the updates against the stored snapshot. A full
     * heartbeat or a property change that reached the server becomes the new snapshot.
     */
    public boolean sendDeviceEvent(Event event) {
        String trigger = event.getEventTriggerType();
        DeviceProperties properties = getDeviceProperties();
        boolean storesSnapshot = !Event.TriggerType.HEARTBEAT_WITHOUT_STORAGE.equals(trigger)
                && !Event.TriggerType.DEVICE_UNLOCKED.equals(trigger);
        String payload;
        if (Event.TriggerType.PROPERTY_CHANGE.equals(trigger)) {
            ArrayList<Updates> updates = properties.getPropertyUpdates(context);
            if (updates.isEmpty()) {
                event.deleteEvent(context);
                return true;
            }
            payload = JsonParser.toJsonFiltered(updates);
        } else {
            properties.setEnteringATMode(Event.TriggerType.HEARTBEAT_ENTER_ANTITHEFT.equals(trigger));
            payload = JsonParser.toJsonFiltered(storesSnapshot ? properties : withoutStorage(properties));
        }
        boolean sent = send(event, payload);
        if (sent && storesSnapshot) {
            properties.insert(context);
        }
        return sent;
    }

    /**
     * Reports the catalog apps flagged SYNC_REQUIRED, stripped for the update event; they are
     * SYNC_INPROGRESS while the event is out and SYNCED once the server has it.
     */
    public boolean sendAppCatalogUpdateEvent(Event event) {
        ArrayList<AppCatalogItem> items = AppCatalogItem.restoreAllByFlag(context, AppCatalogItem.Flags.SYNC_REQUIRED);
        if (items == null || items.isEmpty()) {
            event.deleteEvent(context);
            return true;
        }
        AppCatalog catalog = new AppCatalog();
        catalog.mGoldList = new ArrayList<AppCatalogItem>();
        for (AppCatalogItem item : items) {
            setSyncFlag(item, AppCatalogItem.Flags.SYNC_INPROGRESS);
            catalog.mGoldList.add(new AppCatalogItem(item));
        }
        catalog.prepareForUpdateEvent(context);
        boolean sent = send(event, JsonParser.toJson(context, catalog, AppCatalog.class));
        for (AppCatalogItem item : items) {
            // Re-read: a package change during the send stored a new status flagged SYNC_REQUIRED,
            // which stays for the next event.
            AppCatalogItem stored = AppCatalogItem.restore(context, item.mPackageName);
            if (stored != null && (stored.mFlags & AppCatalogItem.Flags.SYNC_INPROGRESS.mValue) != 0) {
                setSyncFlag(stored, sent ? AppCatalogItem.Flags.SYNCED : AppCatalogItem.Flags.SYNC_REQUIRED);
            }
        }
        return sent;
    }

    /**
     * Reports the device hierarchy location and caches it, so DeviceLocationReporter can tell an
     * unchanged one.
     */
    public boolean sendCachedLocationEvent(Event event) {
        String location = DeviceLocationReporter.getInstance(context).getDeviceLocation();
        if (TextUtils.isEmpty(location)) {
            event.deleteEvent(context);
            return true;
        }
        HashMap<String, String> payload = new HashMap<String, String>();
        payload.put("DeviceHierarchyLocation", location);
        boolean sent = send(event, JsonParser.toJsonMap(payload));
        if (sent) {
            SecurePreferences.getInstance(context).openEditor()
                    .putString("device_hierarchy_location_cached", location).commit();
        }
        return sent;
    }

    /**
     * Asks for one fix on every enabled provider; the event is sent when the fix or the timeout
     * comes back. Without tracking, location or permission there is nothing to report.
     */
    public boolean triggerLocation(Event event) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!canReportLocation()) {
            event.deleteEvent(context);
            return true;
        }
        for (String provider : manager.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                manager.requestSingleUpdate(provider, locationIntent("locationUpdateCheckEvent"));
            }
        }
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 30 * 1000,
                locationIntent("locationRequestTimedOutInEvent"));
        return false;
    }

    /**
     * The fix that triggerLocation asked for, in the broadcast the service was handed.
     */
    public void onLocationIntent(Intent intent) {
        Intent fix = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Location location = (fix != null ? fix : intent).getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        if (location != null) {
            stopLocationRequest();
            sendLocation(location);
        }
    }

    /**
     * No fix came in time: the newest last known location is reported instead, if there is one.
     */
    public void onLocationTimeout() {
        stopLocationRequest();
        if (!canReportLocation()) {
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        if (newest != null) {
            sendLocation(newest);
        }
    }

    /**
     * The storage volumes: the internal data partition and each shared volume the app can reach
     * (sizes in MB; a volume is named by its path).
     */
    public ArrayList<StorageProperties> getStorageProperties() {
        ArrayList<StorageProperties> volumes = new ArrayList<StorageProperties>();
        int encryption = ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .getStorageEncryptionStatus();
        volumes.add(volume(Environment.getDataDirectory(), "internal", false, Environment.MEDIA_MOUNTED, encryption));
        File[] shared = context.getExternalFilesDirs(null);
        for (int i = 0; i < shared.length; i++) {
            if (shared[i] != null) {
                volumes.add(volume(shared[i], "external", Environment.isExternalStorageRemovable(shared[i]),
                        Environment.getExternalStorageState(shared[i]), encryption));
                volumes.get(volumes.size() - 1).setStorageID(String.valueOf(i));
            }
        }
        return volumes;
    }

    private StorageProperties volume(File path, String type, boolean removable, String state, int encryption) {
        StatFs stats = new StatFs(path.getPath());
        StorageProperties volume = new StorageProperties();
        volume.setName(path.getPath());
        volume.setUID(path.getPath());
        volume.setmType(type);
        volume.setIsRemovable(removable);
        volume.setStatus(state);
        volume.setSizeTotal((int) (stats.getTotalBytes() / MEGABYTE));
        volume.setSizeUsed((int) ((stats.getTotalBytes() - stats.getAvailableBytes()) / MEGABYTE));
        volume.setEncryptionState(String.valueOf(encryption));
        return volume;
    }

    /**
     * The registration description and its parts: storage, active network, user, cached
     * location, cameras and root state. Empty text rather than null keeps the parts' equals
     * usable in getPropertyUpdates.
     */
    private DeviceProperties getDeviceProperties() {
        SecurePreferences prefs = SecurePreferences.getInstance(context);
        DeviceProperties properties = DeviceInfo.getInstance(context).getDeviceProperties();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
        properties.setMemory((int) (memory.totalMem / MEGABYTE));
        properties.setFirmwareVersion(Build.DISPLAY);
        properties.setStorageProperties(getStorageProperties());
        properties.setNetworkProperties(getNetworks());

        UserProperties user = new UserProperties();
        user.setName(prefs.getString("user_display_name", ""));
        user.setEmail(prefs.getString("login_email", ""));
        user.setUID("");
        properties.setUserProperties(user);

        LocationProperties location = new LocationProperties();
        if (canReportLocation()) {
            location.setTimeStamp(DateUtils.formatIsoUtc(prefs.getLong("currentLocationTimestamp", 0L)));
            location.setLatitude(Double.parseDouble(prefs.getString("currentLatitude", "0.0")));
            location.setLongitude(Double.parseDouble(prefs.getString("currentLongitude", "0.0")));
            location.setAltitude(Double.parseDouble(prefs.getString("currentAltitude", "0.0")));
            location.setPrecision(Float.parseFloat(prefs.getString("currentAccuracy", "0.0")));
        }
        properties.setLocationProperties(location);
        properties.setPeripherals(getCameras());
        properties.setIsRooted(Build.TAGS != null && Build.TAGS.contains("test-keys")
                || new File("/system/xbin/su").exists() || new File("/system/bin/su").exists());
        return properties;
    }

    private ArrayList<NetworkProperties> getNetworks() {
        ArrayList<NetworkProperties> networks = new ArrayList<NetworkProperties>();
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return networks;
        }
        NetworkProperties network = new NetworkProperties();
        network.setIsConnected(true);
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            WLANProperties wlan = new WLANProperties();
            wlan.mSSID = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .getConnectionInfo().getSSID();
            network.setNetworkTypeName("WLAN");
            network.setName(Objects.toString(wlan.mSSID, ""));
            network.setNetworkDetailProperties(wlan);
        } else {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            WWANProperties wwan = new WWANProperties();
            wwan.setCarrier(Objects.toString(telephony.getSimOperatorName(), ""));
            wwan.setCurrentCarrier(Objects.toString(telephony.getNetworkOperatorName(), ""));
            network.setNetworkTypeName("WWAN");
            network.setName(info.getTypeName());
            network.setNetworkDetailProperties(wwan);
        }
        networks.add(network);
        return networks;
    }

    /**
     * One peripheral per camera, enabled unless the camera policy disables cameras.
     */
    private ArrayList<PeripheralProperties> getCameras() {
        ArrayList<PeripheralProperties> cameras = new ArrayList<PeripheralProperties>();
        boolean disabled = ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).getCameraDisabled(null);
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                HashMap<String, Object> parameters = new HashMap<String, Object>();
                parameters.put("enabled", !disabled);
                parameters.put("location", facing == null ? "unknown"
                        : facing == CameraCharacteristics.LENS_FACING_FRONT ? "front" : "back");
                PeripheralProperties camera = new PeripheralProperties();
                camera.setPeripheralClass("camera");
                camera.setId(id);
                camera.setParameters(parameters);
                cameras.add(camera);
            }
        } catch (Exception e) {
            Logger.debug(TAG, "Cameras could not be read: " + e.getMessage());
        }
        return cameras;
    }

    private static DeviceProperties withoutStorage(DeviceProperties properties) {
        properties.setStorageProperties(null);
        return properties;
    }

    private void setSyncFlag(AppCatalogItem item, AppCatalogItem.Flags flag) {
        item.setSyncStatusFlag(flag);
        item.insertOrUpdateSetting(context);
    }

    private boolean canReportLocation() {
        return !SecurePreferences.getInstance(context).getBoolean("byod_selection", false)
                && LighthouseUtils.isLocationTrackingEnabled(context) && LighthouseUtils.isLocationEnabled(context)
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private PendingIntent locationIntent(String action) {
        Intent intent = new Intent(context, LighthouseReceiver.class).setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void stopLocationRequest() {
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationIntent("locationUpdateCheckEvent"));
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(locationIntent("locationRequestTimedOutInEvent"));
    }

    /**
     * Caches the fix under the keys getDeviceLocation reads and reports it for the pending
     * location event.
     */
    private void sendLocation(Location location) {
        SecurePreferences.getInstance(context).openEditor()
                .putString("currentLatitude", String.valueOf(location.getLatitude()))
                .putString("currentLongitude", String.valueOf(location.getLongitude()))
                .putString("currentAltitude", String.valueOf(location.getAltitude()))
                .putString("currentAccuracy", String.valueOf(location.getAccuracy()))
                .putLong("currentLocationTimestamp", location.getTime()).commit();
        LocationProperties properties = new LocationProperties();
        properties.setTimeStamp(DateUtils.formatIsoUtc(location.getTime()));
        properties.setLatitude(location.getLatitude());
        properties.setLongitude(location.getLongitude());
        properties.setAltitude(location.getAltitude());
        properties.setPrecision(location.getAccuracy());
        ArrayList<Event> pending = Event.restoreEvents(context, Event.TriggerType.UPDATE_DEVICE_LOCATION_HEARTBEAT,
                Event.Type.UPDATE_DEVICE_LOCATION, Event.Status.ALL);
        Event event = pending.isEmpty() ? new Event(Event.TriggerType.UPDATE_DEVICE_LOCATION_HEARTBEAT,
                String.valueOf(System.currentTimeMillis()), Event.Status.IN_PROGRESS, Event.Type.UPDATE_DEVICE_LOCATION)
                : pending.get(0);
        send(event, JsonParser.toJsonFiltered(properties));
    }

    /**
     * Wraps the payload as DeviceManager2.sendInventoryEvent does and posts it; true once the
     * server has it (sendEventAck then deletes the event row).
     */
    private boolean send(Event event, String payload) {
        EventPayload eventPayload = new EventPayload();
        eventPayload.setEventType(event.getEventType());
        eventPayload.setEventPayload(payload);
        eventPayload.setServiceKey(event.getEventType());
        eventPayload.setSeverity(Event.Severity.INFO);
        Logger.debug(TAG, "Event payload :: " + payload);
        return EnrollmentManager.getInstance(context).sendEventAck(event, Event.getEventResponse(context, eventPayload));
    }
}
