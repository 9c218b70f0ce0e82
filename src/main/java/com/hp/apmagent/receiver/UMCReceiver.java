/*
 * Starts registration from a provisioning broadcast, unless the device is already both registered
 * and enrolled. It reads a JSON payload extra and takes an optional PIN from the nested
 * "mdmProfileCustomData" JSON string. It then opens AgentLoginActivity with "kme" set to true,
 * adding the PIN when one was found. On any exception while parsing or starting the activity, the
 * error is logged and no activity is started.
 */
package com.hp.apmagent.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.hp.apmagent.activity.AgentLoginActivity;
import com.hp.apmagent.utils.LighthouseUtils;

import org.json.JSONObject;

public class UMCReceiver extends BroadcastReceiver {

	private final String tag;

	public UMCReceiver()
	{
		tag = UMCReceiver.class.getSimpleName();
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		Log.d(tag, "in OnReceive(). Action: "+intent.getAction().toString());

		String jsonPayload = "";
		String customData = null;

		/*
		 * APP is already installed and enrolled
		 */
		if (LighthouseUtils.isRegistrationDone(context) && LighthouseUtils.isEnrolled(context)) {
			// The early exit needs both registration and enrollment; either one alone still
			// continues.
			Log.d(tag,"Registration already done");
			return;
		}
		/*
		 * PRE-REG case: start the reg sequence.
		 */
		if ( null != intent) {
			// If the extra is absent, the result is null, and the only outcome is a log line.
			jsonPayload = intent.getStringExtra("com.sec.enterprise.knox.intent.extra.APP_PAYLOAD");

			 if (jsonPayload != null) {
				 Log.d(tag,"Payload received");
				 try {
					 JSONObject mainObject = new JSONObject(jsonPayload);
				     Log.d(tag, "Successful JSON obj");
					 // optString with a null fallback returns null when the key is missing.
					 customData = mainObject.optString("mdmProfileCustomData", null);
					 String pin = "";
					 if (null == customData || customData.isEmpty()) {
						 Log.e(tag,"Custom data null or empty");
					 } else {
						 Log.d(tag, "JSON obj.profile received");
						 // The custom data is itself a JSON string, so it is parsed a second time.
						 JSONObject uObject = new JSONObject(customData);
						 pin = uObject.optString("pin", null);
						 if (null == pin || pin.isEmpty() ) {
							 Log.e(tag, "PIN is null or empty");
						 } else {
							 Log.d(tag, "Successful JSON obj pin received");
						 }
					 }
					 // The activity starts even when the custom data or the PIN is missing.
					 Intent registrationIntent = new Intent(context, AgentLoginActivity.class);
					 registrationIntent.putExtra("kme",true);
					 registrationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					 // A pin of "" (empty or missing custom data) is still added as an extra. Only
					 // a null pin (key absent in the custom data) is left out.
					 if (null != pin) {
						 registrationIntent.putExtra("pin",pin);
					 }
					 context.startActivity(registrationIntent);
				 } catch(Exception exp) {
					 Log.e(tag, "Could not parse malformed JSON");
					 Log.e(tag, "Could not parse malformed JSON custom data");
					 Log.e(tag, "Get stack trace string:" + exp.getStackTrace());
					 exp.printStackTrace();
				 }
			 } else {
				 Log.d(tag, "Payload from UMC is null " + intent);
			 }
		} else {
			Log.d(tag, "UMC Intent is NULL");
		}
	}
}
