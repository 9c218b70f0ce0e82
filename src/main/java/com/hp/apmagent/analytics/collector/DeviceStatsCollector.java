/*
 * Sends the device analytics that EventQueue hands it, one sender per data class: app utilisation
 * (11.7), network utilisation (11.10), system (11.4), battery (11.5), customer (11.6), mobile
 * applications (11.8), storage (11.11) and memory (11.12). Each reads what its collection stored
 * (battery, memory, storage and device-app rows) or builds its model from the platform, wraps the
 * models' ordered maps in their payload classes under one KinesisAnalyticsPayload with the device's
 * AnalyticsUnit, and posts JsonParser.toKinesisJson of it to the analytics URL that ApiClient sends
 * the device token to. Rows that reached the server are cleared, and the periodic collections
 * record their last*SyncTime / last*FailedTime, which their boot receivers re-arm from. It also
 * keeps the device-app rows up to date (onPackageChanged, scheduleDeviceAppSync) and pushes the
 * system and customer events after enrolment.
 */
package com.hp.apmagent.analytics.collector;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import com.hp.apmagent.analytics.model.AnalyticsUnit;
import com.hp.apmagent.analytics.model.AppUtilizationModel;
import com.hp.apmagent.analytics.model.AppUtilizationModelPayload;
import com.hp.apmagent.analytics.model.CustomerModel;
import com.hp.apmagent.analytics.model.CustomerModelPayload;
import com.hp.apmagent.analytics.model.KinesisAnalyticsPayload;
import com.hp.apmagent.analytics.model.MemoryItem;
import com.hp.apmagent.analytics.model.MemoryModel;
import com.hp.apmagent.analytics.model.MemoryModelPayload;
import com.hp.apmagent.analytics.model.MobileApplicationModel;
import com.hp.apmagent.analytics.model.MobileApplicationModelPayload;
import com.hp.apmagent.analytics.model.MobileBatteryItem;
import com.hp.apmagent.analytics.model.MobileBatteryModel;
import com.hp.apmagent.analytics.model.MobileBatteryModelPayload;
import com.hp.apmagent.analytics.model.NetworkUtilizationModel;
import com.hp.apmagent.analytics.model.NetworkUtilizationModelPayload;
import com.hp.apmagent.analytics.model.StorageItem;
import com.hp.apmagent.analytics.model.StorageModel;
import com.hp.apmagent.analytics.model.StorageModelPayload;
import com.hp.apmagent.analytics.model.SystemModel;
import com.hp.apmagent.analytics.model.SystemModelPayload;
import com.hp.apmagent.analytics.scheduler.AlarmScheduler;
import com.hp.apmagent.analytics.scheduler.SyncSettings;
import com.hp.apmagent.device.DeviceManager;
import com.hp.apmagent.json.JsonParser;
import com.hp.apmagent.model.DeviceAppItem;
import com.hp.apmagent.model.Event;
import com.hp.apmagent.model.IAnalyticsEventPayload;
import com.hp.apmagent.model.SoftwareInventoryItem;
import com.hp.apmagent.model.StorageProperties;
import com.hp.apmagent.network.ApiClient;
import com.hp.apmagent.utils.DeviceUtils;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.apmagent.utils.StoragePaths;
import com.hp.deviceinfo.DeviceInfo;
import com.hp.util.ApiException;
import com.hp.util.DateUtils;
import com.hp.util.Logger;
import com.hp.lhagent.data.security.KeyManager;
import com.hp.lhagent.data.security.SecurePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * A process-wide singleton. Each send method builds a list of payloads and passes it to post,
 * which adds the device unit and sends the list. For the periodic collections, post also stores
 * the sync or failed time. Stored rows (battery, memory, removed storage, device apps) are deleted
 * or marked synced only after post returns true, so a failed send keeps them for the next run.
 */
public class DeviceStatsCollector {

    private static final String TAG = DeviceStatsCollector.class.getSimpleName();

    /** The analytics endpoint; ApiClient sends the device token to it as Authorization. */
    private static final String ANALYTICS_URL = "https://telemetry.example/mobile/s";

    private static final String CLASS_VERSION = "1.0";

    /**
     * Bytes in one mebibyte. Byte counts are divided by it with integer division, so 3,221,225,472
     * bytes becomes 3072.
     */
    private static final long MEGABYTE = 1024 * 1024;

    /**
     * Set once, by the first getInstance call. The method is synchronized, so two threads cannot
     * each build a collector.
     */
    private static DeviceStatsCollector instance;

    private final Context context;

    private final SecurePreferences prefs;

    private DeviceStatsCollector(Context context) {
        // Keeping the application context rather than the caller's stops the singleton from
        // holding on to an activity.
        this.context = context.getApplicationContext();
        this.prefs = SecurePreferences.getInstance(this.context);
    }

    public static synchronized DeviceStatsCollector getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceStatsCollector(context);
        }
        return instance;
    }

    /**
     * Only queues the two events through Event.pushEvent; this method sends nothing itself.
     */
    public void pushSystemAndCustomerEvents() {
        Event.pushEvent(context, Event.TriggerType.SEND_SYSTEM_EVENT, Event.Type.SYSTEM_EVENT);
        Event.pushEvent(context, Event.TriggerType.SEND_CUSTOMER_EVENT, Event.Type.CUSTOMER_EVENT);
    }

    /**
     * Adds a row for each installed app not yet known and pushes the event that sends them all.
     */
    public void scheduleDeviceAppSync() {
        for (SoftwareInventoryItem app : DeviceUtils.getInstalledSoftware(context)) {
            // A package that already has a row gets null and is skipped, so repeated calls add no
            // duplicates. readApp also gives null for a package that cannot be read, so that
            // package is skipped too.
            DeviceAppItem item = DeviceAppItem.restoreContentWithPackageName(context, app.package_name) == null
                    ? readApp(app.package_name, DeviceAppItem.STATUS.APPLICATION_INSTALLED_UNSYNC) : null;
            if (item != null) {
                item.insert(context);
            }
        }
        // Pushed whether or not this loop added any row.
        Event.pushEvent(context, Event.TriggerType.SEND_DEVICEAPP_EVENT, Event.Type.DEVICE_APPS_UPDATE_EVENT);
    }

    /**
     * Records an app change ("package_added", "package_replaced" or "package_removed") for the next
     * device-app event, unless the device is BYOD or app sync is off.
     */
    public void onPackageChanged(String packageName, String change) {
        // byod_selection is the ownership choice stored at sign-in. For a personal device, or when
        // app sync is off, no row is written.
        if (prefs.getBoolean("byod_selection", false) || !SyncSettings.isMobileAppSyncEnabled(context)) {
            return;
        }
        DeviceAppItem stored = DeviceAppItem.restoreContentWithPackageName(context, packageName);
        boolean removed = "package_removed".equals(change);
        // A removal reuses the stored row, because the package can no longer be read. Otherwise
        // the package is read afresh: as an unsynced install when it has no row, or as updated
        // when it has one. Example: package_replaced for an app with a row gives status
        // APPLICATION_UPDATED, then an update.
        DeviceAppItem item = removed ? stored : readApp(packageName, stored == null
                ? DeviceAppItem.STATUS.APPLICATION_INSTALLED_UNSYNC : DeviceAppItem.STATUS.APPLICATION_UPDATED);
        // Null when a removed package had no row, or when the package can no longer be read;
        // nothing is recorded then.
        if (item == null) {
            return;
        }
        if (removed) {
            item.status = DeviceAppItem.STATUS.APPLICATION_UNINSTALLED;
        }
        // Insert or update follows whether a row existed, not the change name. So package_added
        // for a package that already has a row updates that row.
        if (stored == null) {
            item.insert(context);
        } else {
            item.update(context);
        }
    }

    /**
     * Foreground time of each app used since the last sync (11.7); needs usage access.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public boolean sendAppUtilizationEvent(Event event) {
        // The window starts at the last successful sync. On the first run it starts one collection
        // period back, the period given in days and turned into minutes: a 7-day period gives
        // 10,080 minutes.
        String start = since("lastApplicationUtilizationSyncTime",
                TimeUnit.DAYS.toMinutes(LighthouseUtils.getAppUtilCollectionTimePeriod(context)));
        String end = now();
        ArrayList<IAnalyticsEventPayload> events = new ArrayList<IAnalyticsEventPayload>();
        try {
            UsageStatsManager usage = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            // Usage is aggregated per package from the start time to now; parseCompactUtc turns
            // the stored compact UTC text back into a Date.
            for (UsageStats app : usage.queryAndAggregateUsageStats(DateUtils.parseCompactUtc(start).getTime(),
                    System.currentTimeMillis()).values()) {
                String name = app.getPackageName();
                // Apps with no foreground time in the window are not reported.
                if (app.getTotalTimeInForeground() <= 0) {
                    continue;
                }
                // Instance numbers follow the events added so far (1, 2, 3 …), so a skipped app
                // leaves no gap. Total time is in minutes: 90,000 ms becomes 1.5.
                AppUtilizationModel model = new AppUtilizationModel().withEventdate(end).withInstance(events.size() + 1)
                        .withClassver(CLASS_VERSION).withStarttime(start).withEndtime(end).withAppid(name)
                        .withAppname(label(name)).withAppversion(AlarmScheduler.getAppVersion(context, name))
                        .withApppackage(name).withAppos(StoragePaths.osName)
                        .withTotaltime(app.getTotalTimeInForeground() / 60000f);
                // Storage bytes are requested only from Android O on. When none come back, the
                // app, cache and data byte fields stay unset.
                HashMap<String, Long> bytes = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? AlarmScheduler.getPackageStorageBytes(context, name) : null;
                if (bytes != null) {
                    model.withAppBytes(bytes.get("appBytes")).withCacheBytes(bytes.get("cacheBytes"))
                            .withDataBytes(bytes.get("dataBytes"));
                }
                AppUtilizationModelPayload payload = new AppUtilizationModelPayload();
                payload.setAppUtilizationModel(model.getOrderMap());
                events.add(payload);
            }
        } catch (SecurityException e) {
            Logger.debug(TAG, "No usage access: " + e.getMessage());
            return false;
        }
        return post(events, "lastApplicationUtilizationSyncTime", "lastApplicationUtilizationSyncFailedTime");
    }

    /**
     * Bytes and packets sent and received over Wi-Fi and mobile since the last sync (11.10).
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean sendNetworkUtilizationEvent(Event event) {
        // The window starts at the last network sync, or one network stats period back on the
        // first run.
        String start = since("lastNetworkStatsSyncTime", AlarmScheduler.getNetworkStatsPeriod(context));
        String end = now();
        NetworkStatsManager manager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
        String carrier = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        ArrayList<IAnalyticsEventPayload> events = new ArrayList<IAnalyticsEventPayload>();
        // Wi-Fi is queried before mobile, so when both succeed Wi-Fi is instance 1 and mobile
        // instance 2.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            try {
                // Device-wide totals for this connection type over the window; the subscriber id
                // is null.
                NetworkStats.Bucket bucket = manager.querySummaryForDevice(type, null,
                        DateUtils.parseCompactUtc(start).getTime(), System.currentTimeMillis());
                // The carrier name fills only the mobile entry; the Wi-Fi entry gets null.
                NetworkUtilizationModel model = new NetworkUtilizationModel().withEventdate(end)
                        .withInstance(events.size() + 1).withClassver(CLASS_VERSION).withStarttime(start).withEndtime(end)
                        .withCarriername(type == ConnectivityManager.TYPE_MOBILE ? carrier : null)
                        .withNetworktype(type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE")
                        .withTxbytes(bucket.getTxBytes()).withTxpackets(bucket.getTxPackets())
                        .withRxbytes(bucket.getRxBytes()).withRxpackets(bucket.getRxPackets());
                NetworkUtilizationModelPayload payload = new NetworkUtilizationModelPayload();
                payload.setNetworkUtilizationModel(model.getOrderMap());
                events.add(payload);
            } catch (Exception e) {
                Logger.debug(TAG, "No network statistics for type " + type + ": " + e.getMessage());
            }
        }
        return post(events, "lastNetworkStatsSyncTime", "lastNetworkStatsSyncFailedTime");
    }

    /**
     * The device's hardware and system description (11.4).
     */
    public boolean sendHardwareHealthEvent(Event event) {
        DeviceInfo info = DeviceInfo.getInstance(context);
        // One snapshot, instance 1. Disk size is the data partition's total in MB; the processor
        // is the first supported ABI.
        SystemModel model = new SystemModel().withEventdate(now()).withInstance(1).withClassver(CLASS_VERSION)
                .withDevicename(info.getDeviceName()).withDevicetype(info.getDeviceType())
                .withDeviceos(StoragePaths.osName + " " + Build.VERSION.RELEASE).withFwvers(Build.DISPLAY)
                .withHwvers(Build.HARDWARE).withProcessor(Build.SUPPORTED_ABIS[0])
                .withDisksize(new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes() / MEGABYTE)
                .withMemory(AlarmScheduler.getTotalMemoryText(context));
        SystemModelPayload payload = new SystemModelPayload();
        payload.setHardwareHealth(model.getOrderMap());
        // With null keys, this send stores no sync or failed time.
        return post(list(payload), null, null);
    }

    /**
     * The stored battery readings (11.5); they are cleared once sent.
     */
    public boolean sendBatteryInfoEvent(Event event) {
        // Every row shares this start and end; each row keeps its own event date.
        String start = since("lastBatteryInfoSyncTime", AlarmScheduler.getBatteryInfoPeriod(context));
        String end = now();
        ArrayList<MobileBatteryItem> rows = MobileBatteryItem.restoreAll(context);
        ArrayList<IAnalyticsEventPayload> events = new ArrayList<IAnalyticsEventPayload>();
        for (MobileBatteryItem row : rows) {
            MobileBatteryModel model = new MobileBatteryModel().withEventdate(row.eventdate).withInstance(events.size() + 1)
                    .withClassver(CLASS_VERSION).withDetected(row.detected).withStarttime(start).withEndtime(end)
                    .withHealth(row.health).withTech(row.tech).withDesigncap(row.designcap).withRemaincap(row.remaincap)
                    .withAvgcurrent(row.avgcurrent).withCurrent(row.current).withVoltage(row.voltage)
                    .withTemperature(row.temperature);
            MobileBatteryModelPayload payload = new MobileBatteryModelPayload();
            payload.setMobileBatteryModel(model.getOrderMap());
            events.add(payload);
        }
        // Rows are deleted only after a successful post. After a failure they go out again next
        // time, together with newer readings.
        if (!post(events, "lastBatteryInfoSyncTime", "lastBatteryInfoFailedTime")) {
            return false;
        }
        for (MobileBatteryItem row : rows) {
            row.delete(context);
        }
        return true;
    }

    /**
     * The company, user and device this agent is enrolled as (11.6).
     */
    public boolean sendCustomerInfo(Event event) {
        // Device state: anti-theft mode takes precedence over enrolment; otherwise the state is
        // Enrolled or NotEnrolled.
        CustomerModel model = new CustomerModel().withDatetime(now()).withInstance(1).withClassversion(CLASS_VERSION)
                .withCompanyid(prefs.getString("company_name", null)).withUserid(prefs.getString("login_email", null))
                .withDeviceid(KeyManager.getInstance(context).getDeviceId())
                .withDevicename(DeviceInfo.getInstance(context).getDeviceName())
                .withDevicestate(LighthouseUtils.isAntiTheftModeOn(context) ? "AntiTheft"
                        : LighthouseUtils.isEnrolled(context) ? "Enrolled" : "NotEnrolled");
        CustomerModelPayload payload = new CustomerModelPayload();
        payload.setCustomerModel(model.getOrderMap());
        return post(list(payload), null, null);
    }

    /**
     * Every device-app row not yet synced (11.8).
     */
    public boolean sendAllDeviceAppData(Event event) {
        ArrayList<DeviceAppItem> pending = new ArrayList<DeviceAppItem>();
        for (DeviceAppItem item : DeviceAppItem.restoreAll(context)) {
            // APPLICATION_INSTALLED marks a row already sent. Every other status (unsynced
            // install, updated, uninstalled) is still pending.
            if (!DeviceAppItem.STATUS.APPLICATION_INSTALLED.equals(item.status)) {
                pending.add(item);
            }
        }
        return sendDeviceApps(pending);
    }

    /**
     * The device-app rows of the one change the event names: added, updated or removed (11.8).
     */
    public boolean sendDeviceAppData(Event event) {
        String type = event.getEventType();
        // The removed and updated event types select their status; any other event type falls back
        // to unsynced installs.
        String status = Event.Type.DEVICE_APP_REMOVED_EVENT.equals(type) ? DeviceAppItem.STATUS.APPLICATION_UNINSTALLED
                : Event.Type.DEVICE_APP_UPDATED_EVENT.equals(type) ? DeviceAppItem.STATUS.APPLICATION_UPDATED
                : DeviceAppItem.STATUS.APPLICATION_INSTALLED_UNSYNC;
        return sendDeviceApps(DeviceAppItem.restoreContentWithStatus(context, status));
    }

    /**
     * The storage volumes (11.11), kept in the storage rows: a volume gone since the last scan is
     * reported as removed and its row cleared once sent.
     */
    public boolean sendStorageInfoEvent(Event event) {
        String start = since("laststorageInfoSyncTime", AlarmScheduler.getStorageInfoPeriod(context));
        String end = now();
        // A new volume's id is one above the highest stored id, or 1 when there are none; stored
        // ids 1 and 4 give 5.
        int nextId = 1;
        for (StorageItem stored : StorageItem.restoreAll(context)) {
            nextId = Math.max(nextId, stored.id + 1);
        }
        // Every stored status is cleared first, marking all volumes as unseen. Each volume found
        // below sets its row back to Detected, so rows still empty afterwards are the volumes gone
        // since the last scan.
        StorageItem.updateAllWithStatus(context, "");
        ArrayList<StorageItem> volumes = new ArrayList<StorageItem>();
        for (StorageProperties volume : DeviceManager.getInstance(context).getStorageProperties()) {
            StorageItem stored = StorageItem.getStorageItemWithUUID(context, volume.getmUID());
            StorageItem item = new StorageItem();
            // A known volume, matched by UUID, keeps its id; a new one takes the next id, which
            // then goes up by one.
            item.id = stored != null ? stored.id : nextId++;
            item.path = volume.getName();
            item.uuid = volume.getmUID();
            item.type = volume.getmType();
            item.removable = String.valueOf(volume.getIsRemovable());
            item.storageInstance = volume.getmStorageID();
            item.state = volume.getmStatus();
            item.size = volume.getSizeTotal();
            // Free space is total minus used, as the storage properties report them.
            item.freespace = volume.getSizeTotal() - volume.getSizeUsed();
            item.description = volume.getName();
            item.status = "Detected";
            if (stored == null) {
                item.insert(context);
            } else {
                item.update(context);
            }
            volumes.add(item);
        }
        ArrayList<StorageItem> removed = StorageItem.restoreAllWithEmptyStatus(context);
        volumes.addAll(removed);
        // The system partition's total in MB, the same in every entry.
        int systemSize = (int) (new StatFs(Environment.getRootDirectory().getPath()).getTotalBytes() / MEGABYTE);
        ArrayList<IAnalyticsEventPayload> events = new ArrayList<IAnalyticsEventPayload>();
        for (StorageItem item : volumes) {
            // The removed items are the same objects that were appended to volumes, so contains
            // finds them even by identity. They are reported as Removed rather than with their
            // empty status.
            StorageModel model = new StorageModel().withEventdate(end).withInstance(events.size() + 1)
                    .withClassver(CLASS_VERSION).withDetected(removed.contains(item) ? "Removed" : item.status)
                    .withStarttime(start).withEndtime(end).withUuid(item.uuid).withType(item.type)
                    .withRemovable(item.removable).withStorageinstance(item.storageInstance).withState(item.state)
                    .withSize(item.size).withFreespace(item.freespace).withSizeOS(systemSize);
            StorageModelPayload payload = new StorageModelPayload();
            payload.setMobileStorage(model.getOrderMap());
            events.add(payload);
        }
        if (!post(events, "laststorageInfoSyncTime", "laststorageInfoFailedTime")) {
            return false;
        }
        // Only removed volumes lose their rows, and only after a successful send. Present volumes
        // keep theirs for the next UUID match.
        for (StorageItem item : removed) {
            item.delete(context);
        }
        return true;
    }

    /**
     * Memory since the last sync (11.12): total, the lowest available that a trim recorded, the
     * low-memory threshold and how many trims were recorded; the trim rows are cleared once sent.
     */
    public boolean sendMemoryInfoEvent(Event event) {
        ArrayList<MemoryItem> rows = MemoryItem.restoreAll(context);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
        // Starts at the current available memory, then drops to the lowest a trim row recorded.
        // For example, 900 MB now and rows of 400 and 650 MB give 400. With no rows, the current
        // value stands and the count is 0.
        long lowest = memory.availMem;
        for (MemoryItem row : rows) {
            lowest = Math.min(lowest, row.availMemory);
        }
        // MB values are cast to int after integer division.
        MemoryModel model = new MemoryModel().withEventdate(now()).withInstance(1).withClassver(CLASS_VERSION)
                .withStarttime(since("lastMemoryInfoSyncTime", AlarmScheduler.getMemoryInfoPeriod(context)))
                .withEndtime(now()).withMemeory((int) (memory.totalMem / MEGABYTE))
                .withAvailmemory((int) (lowest / MEGABYTE)).withThreshold((int) (memory.threshold / MEGABYTE))
                .withLowthresholdCount(rows.size());
        MemoryModelPayload payload = new MemoryModelPayload();
        payload.setMobileMemory(model.getOrderMap());
        if (!post(list(payload), "lastMemoryInfoSyncTime", "lastMemoryInfoFailedTime")) {
            return false;
        }
        // Trim rows are deleted only after the send succeeded.
        for (MemoryItem row : rows) {
            row.delete(context);
        }
        return true;
    }

    /**
     * Sends the apps and marks them synced; removed apps lose their row.
     */
    private boolean sendDeviceApps(List<DeviceAppItem> apps) {
        // One timestamp is shared by every entry in the batch.
        String now = now();
        ArrayList<IAnalyticsEventPayload> events = new ArrayList<IAnalyticsEventPayload>();
        for (DeviceAppItem app : apps) {
            // Uninstalled maps to Removed, updated to Updated, and any other status to Detected.
            MobileApplicationModel model = new MobileApplicationModel().withEventdate(now).withInstance(events.size() + 1)
                    .withClassver(CLASS_VERSION).withAppid(app.packagename).withAppname(app.appname)
                    .withPkgname(app.packagename).withPkgversion(app.packageversion)
                    .withDetected(DeviceAppItem.STATUS.APPLICATION_UNINSTALLED.equals(app.status) ? "Removed"
                            : DeviceAppItem.STATUS.APPLICATION_UPDATED.equals(app.status) ? "Updated" : "Detected")
                    .withAppos(StoragePaths.osName).withUpdatedate(app.updatedate);
            MobileApplicationModelPayload payload = new MobileApplicationModelPayload();
            payload.setMobileAppModel(model.getOrderMap());
            events.add(payload);
        }
        // No sync key, so device-app sends store no time. An empty list posts nothing and returns
        // true, with no rows to change.
        if (!post(events, null, null)) {
            return false;
        }
        // Once sent, removed apps lose their row and the rest become APPLICATION_INSTALLED, which
        // sendAllDeviceAppData then skips.
        for (DeviceAppItem app : apps) {
            if (DeviceAppItem.STATUS.APPLICATION_UNINSTALLED.equals(app.status)) {
                app.delete(context);
            } else {
                app.status = DeviceAppItem.STATUS.APPLICATION_INSTALLED;
                app.update(context);
            }
        }
        return true;
    }

    /**
     * Posts the events with this device's unit; nothing to send counts as sent. A periodic
     * collection records the time under its sync or failed key.
     */
    private boolean post(List<IAnalyticsEventPayload> events, String syncKey, String failedKey) {
        // An empty list counts as sent and makes no request.
        boolean sent = events.isEmpty();
        if (!sent) {
            KinesisAnalyticsPayload payload = new KinesisAnalyticsPayload();
            // The unit describes this device and agent. The collection id is a fresh random UUID
            // for each post.
            payload.setAnalyticsUnit(new AnalyticsUnit()
                    .withSerialnumber(com.hp.common.device.DeviceManager.getInstance(context).getDeviceSerialNo())
                    .withUuid(KeyManager.getInstance(context).getDeviceId())
                    .withUnittype(DeviceInfo.getInstance(context).getDeviceType())
                    .withUnitcountry(Locale.getDefault().getCountry()).withUnitmfg(Build.MANUFACTURER)
                    .withUnitmodel(Build.MODEL).withProvidername(AlarmScheduler.getAppLabel(context))
                    .withProviderver(AlarmScheduler.getAppVersion(context, context.getPackageName()))
                    .withCollectionid(UUID.randomUUID().toString()).withUnitclassver(CLASS_VERSION)
                    .withUniteventdate(now()));
            payload.setData(events);
            try {
                // If the post throws an ApiException, sent stays false; a reply that is not a
                // success also gives false.
                sent = ApiClient.post(context, ANALYTICS_URL, JsonParser.toKinesisJson(payload)).isSuccess();
            } catch (ApiException e) {
                Logger.debug(TAG, "Analytics not sent: " + e.getMessage());
            }
        }
        // Success stores the sync time and removes any failed time. Failure stores only the failed
        // time and leaves the last sync time, so the next window still starts at the last
        // successful sync.
        if (syncKey != null) {
            SecurePreferences.SecureEditor editor = prefs.openEditor();
            if (sent) {
                editor.putString(syncKey, now()).remove(failedKey);
            } else {
                editor.putString(failedKey, now());
            }
            editor.commit();
        }
        return sent;
    }

    /** The last sync time, or one period back on the first run. */
    private String since(String syncKey, long periodMinutes) {
        // A stored time is used as it is. Otherwise the start is now minus the period: 60 minutes
        // at 12:00 UTC gives 11:00.
        String last = prefs.getString(syncKey, null);
        return last != null ? last
                : DateUtils.formatCompactUtc(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(periodMinutes));
    }

    /**
     * Compact UTC text, the same format since() reads from the preferences and parseCompactUtc
     * parses.
     */
    private static String now() {
        return DateUtils.formatCompactUtc(System.currentTimeMillis());
    }

    /**
     * Wraps a single payload so the one-entry sends can share post.
     */
    private static List<IAnalyticsEventPayload> list(IAnalyticsEventPayload payload) {
        ArrayList<IAnalyticsEventPayload> events = new ArrayList<IAnalyticsEventPayload>();
        events.add(payload);
        return events;
    }

    private String label(String packageName) {
        // With a null status, readApp is used only for the label. A package that cannot be read is
        // shown by its package name.
        DeviceAppItem app = readApp(packageName, null);
        return app != null ? app.appname : packageName;
    }

    private DeviceAppItem readApp(String packageName, String status) {
        try {
            PackageManager manager = context.getPackageManager();
            // Flags 0 ask only for the basic package info, which holds the version name and last
            // update time used below.
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            DeviceAppItem app = new DeviceAppItem();
            app.packagename = packageName;
            app.appname = String.valueOf(manager.getApplicationLabel(info.applicationInfo));
            app.packageversion = info.versionName;
            // The last update time is stored as compact UTC text, like the other dates.
            app.updatedate = DateUtils.formatCompactUtc(info.lastUpdateTime);
            app.status = status;
            return app;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
