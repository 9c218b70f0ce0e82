/*
 * Restarts the agent's recurring work after this app's own package has been replaced, but only for
 * devices that are enrolled or in anti-theft mode. It restarts software-inventory polling (Android
 * O and later), the location alarm with one immediate location event, and the pinset download
 * alarm.
 */
package com.hp.apmagent.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.hp.apmagent.device.DeviceManager2;
import com.hp.apmagent.pinning.DeviceLocationReporter;
import com.hp.apmagent.pinning.PinningManager;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.util.Logger;

public class AppUpdateReceiver extends BroadcastReceiver {

	private final String tag;

	public AppUpdateReceiver() {
		tag = AppUpdateReceiver.class.getSimpleName();
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		Logger.debug(tag, "In app update receiver");
		// A device that is neither enrolled nor in anti-theft mode gets nothing restarted.
		if (!LighthouseUtils.isEnrolledOrAntiTheftModeOn(context))
			return;

		String action = intent.getAction();

		// ACTION_MY_PACKAGE_REPLACED arrives only for this app's own update. Any other action
		// falls through and does nothing.
		if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
			Logger.debug(tag, "in package replaced");
			// Inventory polling is restarted only from API 26 up; on older devices this block is
			// skipped.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
				DeviceManager2 deviceManager2 = DeviceManager2.getInstance(context);
				deviceManager2.stopSoftwareInventoryPolling();
				deviceManager2.startSoftwareInventoryPolling();
			}
			DeviceLocationReporter.startAlarm(context);
			DeviceLocationReporter.getInstance(context).sendLocationEvent();
		    // Each alarm is stopped before it is started again, so only the newly set schedule
		    // remains.
		    PinningManager.stopPinsetDownloadAlarm(context);
		    PinningManager.startPinsetDownloadAlarm(context);
		}
	}
}
