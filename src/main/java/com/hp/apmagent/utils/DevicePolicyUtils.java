/*
 * Wraps DevicePolicyManager calls for the agent's device admin, identified by
 * LighthouseApplication.receiverComponent. activateAdmin calls setActiveAdmin through
 * ReflectionUtils and turns any failure into a RemoteException. isPasswordSet reports true only
 * when that admin is active and a password quality is set.
 */
package com.hp.apmagent.utils;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.RemoteException;

import com.hp.apmagent.LighthouseApplication;
import com.hp.util.Logger;

public class DevicePolicyUtils {
	private static final String TAG = DevicePolicyUtils.class.getSimpleName();
	public static void activateAdmin(Context context, ComponentName component,
									 boolean refreshing) throws RemoteException {
		try {
			Class policyManagerClass = Class.forName("android.app.admin.DevicePolicyManager");
			// The method is looked up by name with the (ComponentName, boolean) signature; a
			// missing method, denied access or an exception inside it all land in the catch below.
			ReflectionUtils.invokeMethod(policyManagerClass, context.getSystemService(Context.DEVICE_POLICY_SERVICE), "setActiveAdmin",
					new Class[] { ComponentName.class, boolean.class },
					new Object[] { component, refreshing });
		} catch (Exception e) {
			e.printStackTrace();
			throw new RemoteException(e.getMessage());
		}
	}

	private static boolean isAdminActive(DevicePolicyManager devicePolicyManager){
		// A null manager counts as not active.
		return devicePolicyManager != null && devicePolicyManager.isAdminActive(LighthouseApplication.receiverComponent);
	}

	public static boolean isPasswordSet(Context context) {
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context
				.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if(!isAdminActive(devicePolicyManager))
			return false;
		else {
			Logger.log(TAG,"DevicePolicyMAnager password quality: "+ devicePolicyManager.getPasswordQuality(LighthouseApplication.receiverComponent));
			// Any quality other than PASSWORD_QUALITY_UNSPECIFIED counts as a password being set;
			// the quality is queried again here after logging.
			if(devicePolicyManager.getPasswordQuality(LighthouseApplication.receiverComponent) == DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED)
				return false;
		}
		return true;
	}

}
