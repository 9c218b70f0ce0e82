/*
 * Takes a battery reading each time this receiver gets a broadcast, on Android 5.0 and later and
 * only while battery info collection is enabled. The reading comes from the sticky battery-changed
 * intent and from BatteryManager properties. It is compared with the stored MobileBatteryItem that
 * has the highest _id and is saved only when its health name differs, so the stored history
 * records health changes rather than every broadcast.
 */
package com.hp.apmagent.analytics.receiver;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import com.hp.apmagent.analytics.scheduler.AlarmScheduler;
import com.hp.apmagent.analytics.model.MobileBatteryItem;
import com.hp.util.DateUtils;

import java.util.Date;

public class BatteryStatusChangedReceiver extends BroadcastReceiver {
    /**
     * Set at the start of onReceive and read by recordBatteryStatus, so it must be set before that
     * method runs.
     */
    Context context;

    /**
     * Reads the current battery status and stores it when its health differs
     * from the last stored entry.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void recordBatteryStatus() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver registers nothing and just returns the last sticky
        // battery-changed intent.
        Intent batteryStatus = context.registerReceiver(null, ifilter);
        BatteryManager mBatteryManager =
                (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        MobileBatteryItem battery = new MobileBatteryItem();
        battery.eventdate = DateUtils.formatCompactUtc(new Date().getTime());
        battery.detected = "Detected";
        battery.health = AlarmScheduler.batteryHealthName((int) batteryStatus.getExtras().get(BatteryManager.EXTRA_HEALTH));
        battery.tech = batteryStatus.getExtras().get(BatteryManager.EXTRA_TECHNOLOGY).toString();
        battery.designcap = (Integer) batteryStatus.getExtras().get("max_charging_current");
        battery.remaincap = (int) mBatteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        battery.avgcurrent = (int) mBatteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE);
        battery.current = (int) mBatteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
        battery.voltage = (int) batteryStatus.getExtras().get(BatteryManager.EXTRA_VOLTAGE);
        // EXTRA_TEMPERATURE is in tenths of a degree; integer division drops the fraction, so 315
        // gives 31.
        battery.temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10;

        // Sorting by _id descending makes the restored row the one with the highest _id.
        MobileBatteryItem deduplicator = MobileBatteryItem.restoreLastContent(context, MobileBatteryItem.class,
                MobileBatteryItem.CONTENT_URI, null, null, null,
                "_id DESC");
        // Check health is unequal to last entry or this is first entry.
        if (deduplicator == null || !deduplicator.health.equalsIgnoreCase(battery.health)) {
            battery.insert(context);
        }
    }


    @Override
    public void onReceive(final Context context, Intent intent) {
        this.context = context;

        // BatteryManager.getLongProperty exists only from API 21, which is also why
        // recordBatteryStatus carries @TargetApi(Build.VERSION_CODES.LOLLIPOP).
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (AlarmScheduler.isBatteryInfoEnabled(this.context)) {
                recordBatteryStatus();
            }
        }
    }

}
