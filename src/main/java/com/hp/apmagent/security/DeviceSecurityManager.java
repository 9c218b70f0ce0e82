/*
 * Applies a security policy through DevicePolicyManager, acting as the admin component
 * LighthouseApplication.receiverComponent, and runs lock, password, camera and wipe commands.
 * setPolicyParams stores parameters that applyPolicy later pushes in a fixed order (password,
 * lock, encryption, device policy). applyPolicy then signals completion to SecurityPolicyCommands
 * and posts a finished job response through DeviceManager. getSecurityStatus reads admin, password
 * and encryption state back as bit flags, and proceedChangePasswordProcess uses those flags to
 * decide whether to show unlock instructions. The command methods turn a SecurityException from
 * the policy manager into ApiException(4).
 */
package com.hp.apmagent.security;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.hp.apmagent.LighthouseApplication;
import com.hp.apmagent.activity.AgentDeviceUnlockInstructionsActivity;
import com.hp.apmagent.activity.ChangePasswordActivity;
import com.hp.apmagent.device.SecurityPolicyCommands;
import com.hp.apmagent.jobs.DeviceManager;
import com.hp.apmagent.json.JsonParser;
import com.hp.apmagent.model.Job;
import com.hp.apmagent.model.Result;
import com.hp.apmagent.model.SecurityPolicyParams;
import com.hp.util.ApiException;
import com.hp.util.Logger;

import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

/**
 * Security operations that use the Device Policy Management API
 *
 * IMPORTANT : DO NOT USE THIS class file
 *
 * Singleton implementation for DeviceSecurityManager
 */
@Deprecated
public class DeviceSecurityManager {

	private static final String TAG = DeviceSecurityManager.class.getSimpleName();

	private Context context = null;

	private static DeviceSecurityManager instance = null;

	/**
	 * Null until setPolicyParams is called; while it is null, applyPolicy returns false without
	 * applying or reporting anything.
	 */
	private SecurityPolicyParams policyParams = null;

	DevicePolicyManager devicePolicyManager;

	protected DeviceSecurityManager(Context ctxt) {
		super();
		Logger.debug(TAG, "Into SecurityImpl constructor");
		context = ctxt;
		// Every policy call in this class goes through this manager, so it must be set before any
		// of them runs.
		devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
	}

	/**
	 * Leaves context and devicePolicyManager null, so an instance built this way has no manager
	 * for the methods below to use.
	 */
	protected DeviceSecurityManager() {
		super();
	}

	/**
	 * Calculate the password quality value, given the settings for how the password might be
	 * changed.
	 *
	 * @param passwordChangeable If a password is required
	 * @param letters If the password should contain letters
	 * @param numbers If the password should contain numbers
	 * @param symbols  If the password should contain symbols
	 * @return the password quality; unspecified if no password is required or no character class is requested
	 */
	@SuppressLint("InlinedApi")
	private int computePasswordQuality(boolean passwordChangeable, boolean letters,
	        boolean numbers, boolean symbols) {
		int mode = DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
		if (passwordChangeable) {
			// Symbols take precedence over everything else, and letters over numbers. For example,
			// letters=true, numbers=true and symbols=false gives ALPHANUMERIC, while numbers alone
			// gives NUMERIC.
			if (symbols) {
				mode = DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
				Logger.debug(TAG, "Settings Password Quality as Complex");
			} else if (letters) {
				if (numbers) {
					mode = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
				} else {
					mode = DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
				}
			} else if (numbers) {
				mode = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
			}
		}
		return mode;
	}

	/**
	 * Return the singleton instance of this class or create new instance
	 * @return The singleton instance of this class.
	 */
	public static DeviceSecurityManager getInstance(Context context) {
		// Only the first caller's context is kept; the context passed on later calls is ignored.
		if (instance == null) {
			instance = new DeviceSecurityManager(context);
		}
		return instance;
	}

	/**
	 * Set up device policy settings, using the parameter settings for the target platform.
	 *
	 * @param dp the device policy parameters
	 */
	@SuppressLint("NewApi")
	private void applyDevicePolicy(SecurityPolicyParams.DevicePolicy dp) {
		ComponentName comp = LighthouseApplication.receiverComponent;
		devicePolicyManager.setCameraDisabled(comp, dp.getDisableCameraAccess());
	}

	/**
	 * Set up device policy settings, using the parameter settings for the target platform.
	 *
	 * @param ep the encryption parameters to apply
	 */
	@SuppressLint({ "NewApi"})
	private void applyEncryption(SecurityPolicyParams.Encrypt ep) {
        ComponentName comp = LighthouseApplication.receiverComponent;
        devicePolicyManager.setStorageEncryption(comp, ep.isRequired());
	}

	/**
	 * Set up lock policy settings, using the parameter settings for the target platform.
	 *
	 * @param lp the lock policy parameters
	 */
	private void applyLockPolicy(SecurityPolicyParams.LockPolicy lp) {
		ComponentName comp = LighthouseApplication.receiverComponent;
		int intVal = lp.getEraseAfterBadUnlocks();
		// apply the erase parameter
		if (intVal > -1) {
			devicePolicyManager.setMaximumFailedPasswordsForWipe(comp, intVal);
		}
		// apply the lock timeout parameter
		intVal = lp.getLockTimeout();
		Logger.debug(TAG,
		        "locktimeout: " + intVal + " | conversion: "
		                + TimeUnit.MINUTES.toMillis(intVal));
		if (intVal > -1) {
			// The lock timeout arrives in minutes and the manager takes milliseconds, so 5 minutes
			// becomes 300000 ms.
			devicePolicyManager.setMaximumTimeToLock(comp, TimeUnit.MINUTES.toMillis(intVal));
		}
	}

	/**
	 * Set up device policy settings, using the parameter settings for the target platform.
	 *
	 * @param pp  the password policy parameters
	 */
	@SuppressLint("NewApi")
	private void applyPasswordPolicy(SecurityPolicyParams.PasswordPolicy pp) {
		ComponentName comp = LighthouseApplication.receiverComponent;
		boolean pswdEnabled = pp.isRequired();
		int minLetters = pp.getMinLetters();
		int minNumeric = pp.getMinNumbers();
		int minSymbols = pp.getMinSymbols();
		// set the overall quality
		int quality = computePasswordQuality(pswdEnabled, (minLetters > 0), (minNumeric > 0),
				(minSymbols > 0));
		// ensure a minimum quality when only a length is required
		if ((quality == DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED)
				&& (pp.getMinLength() > 0) && pswdEnabled) {
			// For example, a required password with minLength 6 and no letter, number or symbol
			// minimums would otherwise stay UNSPECIFIED; raising it to NUMERIC makes the length
			// take effect.
			quality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
		}
		// set the minimum length
		int lengthVal;
		// If no password is required, a set minimum length is written as 0 instead of the
		// configured value, which clears the length requirement. A minimum length of -1 skips the
		// call entirely.
		if (pp.getMinLength() > -1) {
			Logger.debug(TAG, "isPasswordEnabled: " + pswdEnabled + "\n minlength: "
					+ (pswdEnabled ? pp.getMinLength() : 0));
			devicePolicyManager.setPasswordMinimumLength(comp,
					pswdEnabled ? pp.getMinLength() : 0);
		}
		// apply the overall quality
		devicePolicyManager.setPasswordQuality(comp, quality);

		// set the minimum digits count
		lengthVal = pswdEnabled ? pp.getMinNumbers() : 0;
		if (pp.getMinNumbers() > -1) {
			devicePolicyManager.setPasswordMinimumNumeric(comp, lengthVal);
		}
		// set the minimum letters count
		lengthVal = pswdEnabled ? pp.getMinLetters() : 0;
		if (pp.getMinLetters() > -1) {
			devicePolicyManager.setPasswordMinimumLetters(comp, lengthVal);
		}
		// set the minimum symbols count
		lengthVal = pswdEnabled ? pp.getMinSymbols() : 0;
		if (pp.getMinSymbols() > -1) {
			devicePolicyManager.setPasswordMinimumSymbols(comp, lengthVal);
		}
		// set the maximum aging parameter
		if (pp.getMaxAge() > -1) {
			// Converts days to milliseconds: 30 days gives 30 × 86400000 = 2592000000 ms. A
			// password that is not required writes 0.
			long longVal = pswdEnabled ? pp.getMaxAge() * (1000L * 60 * 60 * 24) : 0;
			// convert from days to ms
			devicePolicyManager.setPasswordExpirationTimeout(comp, longVal);
		}
		// set the re-use limit
		if (pp.getReuseLimit() > -1) {
			lengthVal = pswdEnabled ? pp.getReuseLimit() : 0;
			devicePolicyManager.setPasswordHistoryLength(comp, lengthVal);
		}

		// The value is read back from the manager only so it can be logged; nothing depends on it.
		int appliedMinSymbols = devicePolicyManager.getPasswordMinimumSymbols(comp);
		Logger.debug(TAG, "minSymbols : " + appliedMinSymbols);
	}

	/**
	 * Launches the change password activity
     */
    private static void launchChangePasswordActivity(Context context){
        Logger.debug(TAG,"Into launchChangePasswordActivity() method");
        Intent dialogIntent = new Intent(context, ChangePasswordActivity.class);
        // The activity is started from the application context, which is not an Activity, so
        // FLAG_ACTIVITY_NEW_TASK is needed for the start to be allowed.
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().startActivity(dialogIntent);
    }

    /**
     * Launches the change password activity
     */
	private static void launchChangePasswordScreen(Context context){
		Logger.debug(TAG,"Into launchChangePasswordActivity() method");
		Intent dialogIntent = new Intent(context, ChangePasswordActivity.class);
		dialogIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.getApplicationContext().startActivity(dialogIntent);
	}


	/**
	 * Get the current status of the service.
	 * @return the status bits as shown below
	 */
	public int getSecurityStatus() {
        //only 0 to 7 are returned as Status
        //AGENT_NEEDS_DEVICE_ADMIN = 1
        //AGENT_NEEDS_PASSWORD = 2
        //AGENT_NEEDS_ENCRYPTION = 4
		int ret = 0;
		// Without admin rights, only bit 1 is returned and the other checks are skipped. With
		// admin rights, the result combines bit 2 and bit 4, so the possible values are 0, 1, 2, 4
		// and 6.
		if (!devicePolicyManager.isAdminActive(LighthouseApplication.receiverComponent)) {
			ret = 1;
		} else {
			boolean checkPassword = !devicePolicyManager.isActivePasswordSufficient();
			if (checkPassword) {
				ret = 2;
			}
			// Encryption is reported as needed only when this admin has requested storage
			// encryption and the device reports that encryption is not yet active; the statuses
			// from ACTIVE on (ACTIVE_DEFAULT_KEY, ACTIVE_PER_USER) all mean encrypted.
			if (devicePolicyManager.getStorageEncryption(LighthouseApplication.receiverComponent)) {
				if (devicePolicyManager.getStorageEncryptionStatus() < DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE) {
					ret |= 4;
				}
			}
		}
		return ret;
	}

	/**
	 * Set the policy parameters to use when enforcing the security policy
	 *
	 * @param policyParams  the policy parameters to use
	 */
	public void setPolicyParams(SecurityPolicyParams policyParams) {
		this.policyParams = policyParams;
	}

	/**
	 * Show or hide the target device's camera
	 *
	 * @param commandId  the command id; only 1 (camera disable) is handled
	 * @param requestedEnabled true if the camera should be disabled, false if enabled
	 * @return true if the command was handled and the camera state matches the request
	 */
	@SuppressLint("NewApi")
	public boolean applyCameraRestriction(int commandId, boolean requestedEnabled) {
        ComponentName comp = LighthouseApplication.receiverComponent;
		boolean targetResult = false;
		if (commandId == 1) {
			devicePolicyManager.setCameraDisabled(comp, requestedEnabled);
			// The result comes from reading the camera state back, not from assuming the set call
			// worked. Any commandId other than 1 returns false and makes no call.
			targetResult = requestedEnabled == devicePolicyManager.getCameraDisabled(comp);
		}
		return targetResult;
	}

	/**
	 * Apply the policy described in the policy parameters and report the job as finished.
	 *
	 * @param j the job to report
	 * @return true if the policy has been applied. False if no policy parameters were set
	 */
	public boolean applyPolicy(Job j) {

		if (policyParams == null) {
			return false;
		}
        SecurityPolicyParams.PasswordPolicy pp = policyParams.getPasswordPolicy();
		if (pp != null) {
			applyPasswordPolicy(pp);
		}
        SecurityPolicyParams.LockPolicy lp = policyParams.getLockPolicy();
		if (lp != null) {
			applyLockPolicy(lp);
		}
        SecurityPolicyParams.Encrypt ep = policyParams.getEncrypt();
		if (ep != null) {
			// needsEncryption dereferences getEncrypt(), so it is called only after ep has been
			// checked for non-null. Encryption is skipped only when it is required and the device
			// reports it as unsupported.
			if (needsEncryption(policyParams)) {
				applyEncryption(ep);
			}
		}
        SecurityPolicyParams.DevicePolicy dp = policyParams.getDevicePolicy();
		if (dp != null) {
			applyDevicePolicy(dp);
		}
        // Completion is signalled and the job is reported as finished after every present section
        // has been applied, without checking whether the device now meets the policy.
        SecurityPolicyCommands.getInstance(context).proceedSecurityCompletion();
        Result result = new Result();
        result.setIsSuccess(true);
        // The anonymous TypeToken subclass carries the full SecurityPolicyParams type to
        // JsonParser, so the applied parameters are serialised into the job result.
        Type type = new TypeToken<SecurityPolicyParams>() {
        }.getType();
        result.setJobParameters(JsonParser.toJson(context, policyParams, type));
        DeviceManager.getInstance(context).putJobResponse("cmd-set-security-policy", "finished", JsonParser.toResultJson(result), j);
        return true;
	}

	/**
	 * Attempt to set the target device's password
	 *
	 * @param newPassword the password to set
	 * @return true if the password was reset successfully. False if the request to launch the
	 *          password change activity was sent
	 * @throws ApiException if the agent lacks the privilege for the operation
	 */
	public boolean changePassword(String newPassword) throws ApiException {
        Logger.debug(TAG,"Into changePassword() method");
		boolean retVal = false;
		try {
			if (!TextUtils.isEmpty(newPassword)) {
				// RESET_PASSWORD_REQUIRE_ENTRY makes the new password take effect at the next
				// unlock. The method returns whatever resetPassword reports.
				retVal = devicePolicyManager.resetPassword(newPassword, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
			}
			else {
				// For a null or empty password, the method only opens the change-password screen
				// and returns false.
				launchChangePasswordActivity(context);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
			throw new ApiException(4);
		}
		return retVal;
	}

	/**
	 * Attempt to reset the administrator password
     *
     * (This would also launch the change password activity)
	 *
	 * @return false once the change password activity was launched
	 * @throws ApiException if the agent lacks the privilege for the operation
	 */
	public boolean changeAdminLockPassword() throws ApiException{
        Logger.debug(TAG,"Into changeAdminLockPassword()");
		try {
			launchChangePasswordScreen(context);
			return false;
		} catch (SecurityException e) {
			e.printStackTrace();
			throw new ApiException(4);
		}
	}

	/**
	 * Returns true if the policy does not require encryption or the device supports storage
	 * encryption.
	 */
	public boolean needsEncryption(SecurityPolicyParams params) {
		// Returns true when the policy does not require encryption. When it does, returns true
		// only if the device reports any encryption status other than UNSUPPORTED.
		return !params.getEncrypt().isRequired()
				|| devicePolicyManager.getStorageEncryptionStatus()
						!= DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED;
	}

	/**
	 * Attempt to lock the target device
	 *
	 * @param newPassword the new password to set on the device, or null or empty. If set, the password is reset before the device is locked
	 * @return true if the device was locked, false if resetting the password failed and the device was not locked
	 * @throws ApiException if the agent lacks the privilege for the operation
	 */
	public boolean lockDevice(String newPassword) throws ApiException {
        Logger.debug(TAG,"Into lockDevice() method");

		// Starts as true so that a call with no password still locks. A failed password reset sets
		// it to false, which skips lockNow.
		boolean retVal = true;
		try {
			if (!TextUtils.isEmpty(newPassword)) {
                Logger.info(TAG,"pass code is not null , reset the password");
				retVal = devicePolicyManager.resetPassword(newPassword, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
			}else{
                Logger.info(TAG,"passcode is empty , lock the device");
            }
			if (retVal)
				devicePolicyManager.lockNow();
		} catch (SecurityException e) {
			e.printStackTrace();
			throw new ApiException(4);
		}
		return retVal;
	}

	/**
	 * Do any work required for reset password; in this case, it determines whether
     * the password activity should be shown
	 */
	public void proceedChangePasswordProcess() {

        Logger.debug(TAG,"Into proceedChangePasswordProcess() method");
		// Tests only bit 2 of getSecurityStatus. Without admin rights the status is 1, so this
		// branch is not taken and completion runs.
		if((getSecurityStatus() & 2) != 0){
			Intent intentObj = new Intent(context, AgentDeviceUnlockInstructionsActivity.class);
			// FLAG_ACTIVITY_CLEAR_TASK together with NEW_TASK starts the instructions screen in a
			// fresh task, clearing any existing task for it; this is also required because context
			// may not be an Activity.
			intentObj.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intentObj);
		}else{
			SecurityPolicyCommands.getInstance(context).proceedSecurityCompletion();
		}
	}

	/**
	 * Attempt to wipe the target device
	 *
	 * @param wiperCode the requested wipe method; only logged
	 * @return true once the wipe was requested
	 * @throws ApiException if the agent lacks the privilege for the operation or the wipe failed
	 */
	public boolean sanitizeDevice(String wiperCode) throws ApiException{


        Logger.debug(TAG,"Into sanitizeDevice() method with method : "+wiperCode);
		try {
			// Passes no extra wipe flags. The method returns true once the request has been
			// accepted without throwing.
			devicePolicyManager.wipeData(0);
		} catch (SecurityException e) {
			e.printStackTrace();
			throw new ApiException(4);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ApiException(0);
		}
		return true;

	}
}
