/*
 * Relays the received action name to the manager service. It enqueues a job on Android O and
 * later, and uses WakefulIntentService on LighthouseManagerService before that. No enrollment
 * check is made.
 */
package com.hp.apmagent.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.hp.apmagent.service.LighthouseManagerJobIntentService;
import com.hp.apmagent.service.LighthouseManagerService;
import com.hp.apmagent.service.WakefulIntentService;
import com.hp.util.Logger;

public class LighthouseForwardReceiver extends BroadcastReceiver {

	private final String tag;

	public LighthouseForwardReceiver()
	{
		tag = LighthouseForwardReceiver.class.getSimpleName();
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		Logger.debug(tag, "in OnReceive(). Action: "+intent.getAction().toString());

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			// Only the action string is copied, so extras on the incoming intent are not passed
			// on.
			Intent service = new Intent(context,LighthouseManagerJobIntentService.class);
			service.setAction(intent.getAction());
			LighthouseManagerJobIntentService.enqueueWork(context, service);
		}else {
			WakefulIntentService.launchAction(context, LighthouseManagerService.class, intent.getAction());
		}
	}
}
