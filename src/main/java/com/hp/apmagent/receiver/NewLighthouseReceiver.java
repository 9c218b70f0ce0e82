/*
 * Works as a self-rescheduling alarm. Each broadcast must carry the "interval_time" and "req_code"
 * extras. On receipt it re-arms a repeating alarm with the same intent and request code. For
 * enrolled or anti-theft devices it also forwards the action, with the intent attached, to the
 * manager service. Missing extras or a non-positive interval end the chain, and no alarm is set.
 */
package com.hp.apmagent.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.hp.apmagent.service.LighthouseManagerJobIntentService;
import com.hp.apmagent.service.LighthouseManagerService;
import com.hp.apmagent.service.WakefulIntentService;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.util.Logger;

public class NewLighthouseReceiver extends BroadcastReceiver {

	private final static String TAG = NewLighthouseReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {

		Logger.debug(TAG, "Into onReceive with action : " + intent.getAction());

		Bundle bundle = intent.getExtras();

		// A broadcast without extras has nothing to schedule and is ignored.
		if (bundle ==  null) return;

		if (!bundle.containsKey("interval_time"))
		{
			Logger.error(TAG, "Interval time is not available in bundle.");
			return;
		}

		if (!bundle.containsKey("req_code"))
		{
			Logger.error(TAG, "Request code is not available in bundle.");
			return;
		}

		int intervalTime = intent.getIntExtra("interval_time", 0);
		// "alarm_type" is optional and defaults to RTC_WAKEUP.
		int alarmType = intent.getIntExtra("alarm_type", AlarmManager.RTC_WAKEUP);
		int requestCode = intent.getIntExtra("req_code", 0);
		Logger.debug(TAG, "Interval Time : " + intervalTime);
		// A zero or negative interval is rejected, and the alarm is not re-armed.
		if (intervalTime > 0)
		{
			// Reuses the request code and the received intent. FLAG_UPDATE_CURRENT keeps the
			// matching PendingIntent and replaces its extras with this intent's extras.
			PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			LighthouseUtils.setRepeatingAlarm(context, intervalTime, alarmType, sender);
			Logger.debug(TAG, "EventDebugger - setRepeatingAlarm called from receiver and code is " + requestCode);
			// The alarm is re-armed whatever the enrollment state; only the forwarding depends on
			// it.
			if (LighthouseUtils.isEnrolledOrAntiTheftModeOn(context))
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					Intent service = new Intent(context, LighthouseManagerJobIntentService.class);
					service.setAction(intent.getAction());
					service.putExtra(Intent.EXTRA_INTENT,intent);
					LighthouseManagerJobIntentService.enqueueWork(context, service);
				} else {
					WakefulIntentService.launchActionWithExtra(context, LighthouseManagerService.class, intent.getAction(), intent);
				}
			}


		}
		else
		{
			Logger.error(TAG, "interval time should be greater than 1.");
		}
	}

}
