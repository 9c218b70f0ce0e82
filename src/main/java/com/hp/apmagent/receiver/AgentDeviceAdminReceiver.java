/*
 * Answers the system's device-admin callbacks. On deactivation it clears all notifications, then
 * either asks for admin again after a delay (anti-theft mode) or unenrolls an enrolled device. The
 * password callbacks keep an "expireState" integer in secure preferences: -1 after a change, 0
 * while the password is expiring, and 1 once it has expired. onPasswordChanged also reads and
 * resets the static isReady flag on LighthouseApplication and sets its isOnline flag, and it
 * clears the admin-lock preference when the unlock conditions hold.
 */
package com.hp.apmagent.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;

import com.hp.apmagent.LighthouseApplication;
import com.hp.apmagent.R;
import com.hp.apmagent.activity.ChangePasswordActivity;
import com.hp.apmagent.jobs.DeviceManager;
import com.hp.apmagent.model.Event;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.apmagent.utils.NotificationHelper;
import com.hp.util.Logger;
import com.hp.lhagent.data.security.SecurePreferences;

import java.util.Timer;
import java.util.TimerTask;

@Deprecated
public class AgentDeviceAdminReceiver extends DeviceAdminReceiver {

	final static String TAG = AgentDeviceAdminReceiver.class.getSimpleName();

	@Override
	public CharSequence onDisableRequested(Context context, Intent intent) {
		Logger.debug(TAG, "onDisableRequested");
		// The system shows this returned text as the warning when the user asks to deactivate
		// admin.
		return context.getString(R.string.deactivate_warning);
	}

	@Override
	public void onDisabled(Context context, Intent intent) {
		Logger.debug(TAG, "onDisabled");
		super.onDisabled(context, intent);

		NotificationHelper.getInstance(context).cancelAll();
		Logger.debug(TAG, "Is in antitheftmode? " + LighthouseUtils.isAntiTheftModeOn(context));

		// In anti-theft mode, admin is requested again instead of being released. Otherwise an
		// enrolled device ("is_enrolled" true) is unenrolled, and a device that was never enrolled
		// needs no further step.
		if (LighthouseUtils.isAntiTheftModeOn(context)) {
			Logger.debug(TAG, "Setting timer to trigger force dpm timer");
			// One-shot delay of 10000 ms (10 s) before ForceDpmTimerTask runs on the Timer's own
			// thread.
			new Timer().schedule(new ForceDpmTimerTask(context), 10000);
		} else {
			if (SecurePreferences.getInstance(context).getBoolean("is_enrolled", false)) {
				DeviceManager.getInstance(context).unenrollDevice();
			}
		}
	}

	@Override
	public void onEnabled(Context context, Intent intent) {
		Logger.debug(TAG, "onEnabled");
		super.onEnabled(context, intent);
	}

	@Override
	public void onPasswordChanged(Context context, Intent intent) {
		Logger.debug(TAG, "onPasswordChanged intent : " + intent);

		LighthouseApplication.isOnline = true;

		SecurePreferences preferences = SecurePreferences.getInstance(context);

		SecurePreferences.SecureEditor secureEditor = preferences.openEditor();
		// -1 replaces the 0 (expiring) or 1 (expired) state that onPasswordExpiring stores.
		secureEditor.putInt("expireState", -1);
		secureEditor.commit();

		// Cancels the notifications with ids 7 and 8.
		NotificationHelper.getInstance(context).cancelNotifications(new int[] { 7, 8 });

		boolean isLockedByAdmin = preferences.getBoolean("locked_by_admin", false);

		Logger.debug(TAG, "Locked by admin? " + isLockedByAdmin);

		// The flag is cleared and the unlock event is pushed only when the admin-lock flag is set
		// and isReady is false. When isReady is true, this block is skipped and isReady is only
		// reset below.
		if (isLockedByAdmin && !LighthouseApplication.isReady) {
			Logger.debug(TAG, "Device locked by admin. Device unlocked by user, removing bit");
			preferences.openEditor().putBoolean("locked_by_admin", false).commit();

			Logger.debug(TAG, "Push event to server after password changed, but only since we are lockedByAdmin");
			Event.pushEvent(context, "trigger_device_unlocked",
					"DeviceAdminLockStateEvent");

			LighthouseApplication.unregisterUserPresentReceiver(context);
		}

		// isReady is consumed by the first password change that finds it true. A later change,
		// with the lock flag still set, then takes the unlock path above.
		if (LighthouseApplication.isReady) {
			LighthouseApplication.isReady = false;
		}

		super.onPasswordChanged(context, intent);
	}

	@Override
	public void onPasswordExpiring(Context context, Intent intent) {
		Logger.debug(TAG, "onPasswordExpiring");

		DevicePolicyManager deviceManger = (DevicePolicyManager)
				context.getSystemService(Context.DEVICE_POLICY_SERVICE);

		SecurePreferences preferences = SecurePreferences.getInstance(context);
		SecurePreferences.SecureEditor secureEditor = preferences.openEditor();

		// Time left until expiry, in ms. Example: expiration at 1000 and now at 1500 gives -500,
		// so the expired branch runs.
		long time = deviceManger.getPasswordExpiration(LighthouseApplication.receiverComponent)
				- System.currentTimeMillis();

		boolean isPasswordAlreadyExpired = (time < 0 ? true : false);

		if (!isPasswordAlreadyExpired) {
			secureEditor.putInt("expireState", 0);
			NotificationHelper.getInstance(context).showPasswordExpiringNotification();
		} else {
			secureEditor.putInt("expireState", 1);
			NotificationHelper.getInstance(context).showPasswordExpiredNotification();

			// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
			// application context, not from an activity.
			Intent changePasswordIntent = new Intent(context, ChangePasswordActivity.class);
			changePasswordIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.getApplicationContext().startActivity(changePasswordIntent);
		}

		// A single commit stores whichever state (0 or 1) the branch chose.
		secureEditor.commit();
	}

	@Override
	public void onPasswordFailed(Context context, Intent intent) {
		Logger.debug(TAG, "onPasswordFailed");
		super.onPasswordFailed(context, intent);
	}

	@Override
	public void onPasswordSucceeded(Context context, Intent intent) {
		Logger.debug(TAG, "onPasswordSucceeded");
		super.onPasswordSucceeded(context, intent);
	}

	/**
	 * Holds the context passed to onDisabled, so the delayed request for admin can use it when the
	 * timer fires.
	 */
	private class ForceDpmTimerTask extends TimerTask {

		private Context context;

		public ForceDpmTimerTask(Context context) {
			this.context = context;
		}

		@Override
		public void run() {
			DeviceManager.getInstance(context).activateDeviceAdmin();
		}
	};
}
