/*
 * Forwards each incoming GCM broadcast to a background service by retargeting the same intent. On
 * Android O and later the intent is enqueued on GCMJobIntentService. On earlier versions it starts
 * GCMIntentService under a wake lock through startWakefulService.
 */
package com.hp.apmagent.receiver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.hp.apmagent.service.GCMIntentService;
import com.hp.apmagent.service.GCMJobIntentService;
import com.hp.util.Logger;

public class GCMReceiver extends WakefulBroadcastReceiver {
	private final static String TAG = GCMReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent){
		Logger.info(TAG, "onReceive");

		// From API 26, starting background services is restricted, so job-based enqueueing is
		// used. A Toast is shown for every message on this path.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ComponentName component = new ComponentName(context.getPackageName(), GCMJobIntentService.class.getName());

			Toast.makeText(context, "Starting Job Service", Toast.LENGTH_LONG).show();
			Log.d(TAG, "Starting Job Service");

			GCMJobIntentService.enqueue(context, intent.setComponent(component));
		} else{
			ComponentName component = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
			// The wake lock taken here stays held until completeWakefulIntent is called with this
			// same intent.
			startWakefulService(context, intent.setComponent(component));
		}

		// Reports success as the result of the ordered broadcast.
		setResultCode(Activity.RESULT_OK);
	}
}
