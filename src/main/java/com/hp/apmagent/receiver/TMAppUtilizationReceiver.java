/*
 * Drives app-utilization uploads. After a boot it schedules the next upload alarm relative to the
 * last recorded sync. On any other broadcast it sends the "upload_app_stats" action to the manager
 * service. Both paths first require Lollipop or later, app utilization enabled, "byod_selection"
 * false, and mobile-app sync enabled.
 */
package com.hp.apmagent.receiver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.hp.apmagent.analytics.scheduler.SyncSettings;
import com.hp.apmagent.service.LighthouseManagerJobIntentService;
import com.hp.apmagent.service.LighthouseManagerService;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.util.DateUtils;
import com.hp.util.Logger;
import com.hp.lhagent.data.security.SecurePreferences;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class TMAppUtilizationReceiver extends WakefulBroadcastReceiver {
	/**
	 * Assigned at the start of each onReceive and read by canSyncUtilization, so it must be set
	 * before that check runs.
	 */
	SecurePreferences preferences;

	@Override
	public void onReceive(Context context, Intent intent){

		preferences = SecurePreferences.getInstance(context);

		if(!canSyncUtilization(context)){
			return;
		}
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			// The time of the last failed sync takes precedence over the last successful one. If
			// neither is stored, the difference stays 0 and the alarm is set a full period from
			// now.
			long lastSyncedDiff = 0;
			if (preferences.getString("lastApplicationUtilizationSyncFailedTime", null)!=null) {
				long lastSyncTimeWhenFailed = DateUtils.parseCompactUtc(preferences.getString("lastApplicationUtilizationSyncFailedTime",null)).getTime();
				lastSyncedDiff = Calendar.getInstance().getTimeInMillis() - lastSyncTimeWhenFailed;
			} else if (preferences.getString("lastApplicationUtilizationSyncTime", null)!=null) {
				long lastSyncTime = DateUtils.parseCompactUtc(preferences.getString("lastApplicationUtilizationSyncTime", null)).getTime();
				lastSyncedDiff = Calendar.getInstance().getTimeInMillis() - lastSyncTime;
			}
			// Example: with a 7-day period and a last sync 2 days ago, the trigger is now plus 5
			// days. If more than the period has passed, the trigger time lies before now.
			long timeToTrigger = System.currentTimeMillis() + (getSyncIntervalMillis(context) - lastSyncedDiff);
			Logger.debug("TMAppUtilizationReceiver","SoftwareInventory TMAppUtilizationReceiver called with trigger time "+timeToTrigger);

			LighthouseUtils.scheduleAppUtilAlarm(context,timeToTrigger);

		}else {

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
				Intent service = new Intent(context,LighthouseManagerJobIntentService.class);
				service.setAction("upload_app_stats");
				LighthouseManagerJobIntentService.enqueueWork(context,service);
				Logger.debug("TMAppUtilizationReceiver","SoftwareInventory TMAppUtilizationReceiver called upload_app_stats");
			}else {
				// Below O, the service is started through startWakefulService so a wake lock is
				// held while it works.
				Intent appUtilService = new Intent(context, LighthouseManagerService.class);
				appUtilService.setAction("upload_app_stats");
				startWakefulService(context, appUtilService);
			}
		}

		setResultCode(Activity.RESULT_OK);
	}

	private long getSyncIntervalMillis(Context context) {
		// The collection period is a count of days and is converted to milliseconds here.
		return TimeUnit.DAYS.toMillis(LighthouseUtils.getAppUtilCollectionTimePeriod(context));
	}

	private boolean canSyncUtilization(Context context) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return false;
		}

		if (!LighthouseUtils.isAppUtilizationEnabled(context)) {
			return false;
		}

		if (preferences.getBoolean("byod_selection",false)) {
			return false;
		}

		if(!SyncSettings.isMobileAppSyncEnabled(context)){
			return false;
		}
		return true;
	}
}
