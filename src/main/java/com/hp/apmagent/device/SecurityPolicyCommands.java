/*
 * Runs server-issued security jobs on an Android device through the device-admin API and reports
 * each outcome as a job response. Each job handler turns the job payload's JSON into an options
 * object using Gson type tokens. It then checks that the app's admin receiver is active, hands the
 * device work to DeviceSecurityManager, and posts a Result (success flag, error code and message
 * text) through DeviceManager.putJobResponse under the command's type string. One shared instance
 * holds the context, a SecurePreferences store for lock flags and the admin lock message, and the
 * alarm service. Policy completion first refreshes violation notifications and then restarts a
 * repeating broadcast alarm that drives periodic policy checks.
 */
package com.hp.apmagent.device;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.hp.apmagent.LighthouseApplication;
import com.hp.apmagent.jobs.DeviceManager;
import com.hp.apmagent.jobs.EnrollmentManager;
import com.hp.apmagent.json.JsonParser;
import com.hp.apmagent.model.ChangePasswordCommandOptions;
import com.hp.apmagent.model.ErrorDescription;
import com.hp.apmagent.model.Event;
import com.hp.apmagent.model.Job;
import com.hp.apmagent.model.LockCommandOptions;
import com.hp.apmagent.model.LockDeviceProperties;
import com.hp.apmagent.model.Notification;
import com.hp.apmagent.model.PeripheralPolicyOptions;
import com.hp.apmagent.model.Result;
import com.hp.apmagent.model.SanitizeCommandOptions;
import com.hp.apmagent.model.SecurityPolicyParams;
import com.hp.apmagent.receiver.NewLighthouseReceiver;
import com.hp.apmagent.security.DeviceSecurityManager;
import com.hp.apmagent.utils.AgentPrefs;
import com.hp.apmagent.utils.ErrorMessages;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.apmagent.utils.NotificationHelper;
import com.hp.lhagent.data.security.SecurePreferences;
import com.hp.util.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * This class holds the implementation of security related commands.
 */
@Deprecated
public class SecurityPolicyCommands {

	private static final String TAG = SecurityPolicyCommands.class.getSimpleName();
	/**
	 * These three fields are set only by the context constructor, and the methods below use them
	 * without null checks, so callers need an instance from getInstance or that constructor.
	 */
	private Context context = null;
	private SecurePreferences securityStore = null;
	private AlarmManager alarmManager;

	/**
	 * Default Constructor. Protected
	 */
	protected SecurityPolicyCommands() {

	}

	/**
	 * Protected constructor.
	 * 
	 * @param context
	 *            The context of application
	 */
	protected SecurityPolicyCommands(final Context context) {
		Logger.debug(TAG, "Into SecurityImpl constructor");
		this.context = context;
		// Holds the lock flags and the admin lock message that lockDevice writes, so they outlive
		// this call.
		this.securityStore = SecurePreferences.getInstance(this.context);
		this.alarmManager = (AlarmManager) this.context
				.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * Created once and then reused, so the context from the first getInstance call is kept and
	 * later context arguments are ignored.
	 */
	private static SecurityPolicyCommands instance;

	/**
	 * Returns the singleton instance, creating it on first use.
	 * 
	 * @param context
	 *            context
	 * @return the shared instance
	 */
	public static SecurityPolicyCommands getInstance(final Context context) {
		// Only the first call builds the instance; later calls skip construction.
		if (instance == null) {
			instance = new SecurityPolicyCommands(context);
		}
		return instance;

	}

	
	/**
	 * method to complete security policy processing.
	 * 
	 */
	public void proceedSecurityCompletionSynchronous(){
	    // Violations are checked before the timer starts, so notifications reflect the current
	    // state before the next periodic check is scheduled.
	    Logger.debug(TAG, "Into proceedSecurityCompletionSynchronous() method");
        // Check for policy violations event
        this.reportPolicyViolations(null);
        // Start Event periodic alarm.
        this.startPolicyTimer();
	}
		
	/**
	 * Reports the result of a password change that has no associated job.
	 * 
	 * @param succeeded
	 *            whether the password change succeeded
	 */
	public void updateChangePasswordStatus(Context context,boolean succeeded) {
		Logger.debug(TAG,"Into updateChangePasswordStatus() method");
		// Passes a null job to finishChangePassword, so the response carries no job reference.
		finishChangePassword(context,succeeded, null);
	}
	
	/**
	 * Maps the boolean onto the status string: true gives "finished" with success set, and false
	 * gives "failed" with error 230. It uses this.context for the message and the DeviceManager
	 * lookup, not the context parameter.
	 */
	public void finishChangePassword(Context context,boolean result,Job cmdExecJob){
		Result resultItem = new Result();
		String status="failed";
        if(result){
            status="finished";
            resultItem.setIsSuccess(true);
        }else{
            resultItem.setIsSuccess(false);
            ErrorDescription error = new ErrorDescription();
            error.setErrorCode(230);
            error.setErrorText(ErrorMessages.getErrorMessage(this.context,230));
            resultItem.setError(error);
        }
        DeviceManager.getInstance(this.context).putJobResponse("cmd-exec-change-password",status,JsonParser.toResultJson(resultItem), cmdExecJob);
		
	}
	

	/**
	 * Sets the security policy to the device.
	 * @param job Job
	 */
	public void setSecurityPolicy(final Job job) {
		// Posts a response only on failure. When applyPolicy returns true, the method returns
		// early and posts nothing itself.
		Logger.debug(TAG, "Into setSecurityPolicy() method #");			
		if (job == null) {
			throw new IllegalArgumentException(
					"Required parameters can not be NULL #");
		}
		JSONObject jobJsonObject = job.getJobPayload().getData();
		Result result = new Result();
		// The result starts as a failure with code 230, which is always replaced below: 237 when
		// the payload is present but parsing or applying fails, and 206 when the payload is
		// missing or the admin receiver is inactive.
		result.setIsSuccess(false);
		ErrorDescription error = new ErrorDescription();
		error.setErrorCode(230);
        error.setErrorText(ErrorMessages.getErrorMessage(context,230));
        DevicePolicyManager dpm = (DevicePolicyManager) this.context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (jobJsonObject != null&&dpm.isAdminActive(LighthouseApplication.receiverComponent)) {
			// do the tasks to set the device security policy
            Type securityPolicyParamsType =
                new TypeToken<SecurityPolicyParams>(){}.getType();
			SecurityPolicyParams securityPolicyParams =
			(SecurityPolicyParams)JsonParser.fromJsonObject(context,jobJsonObject, securityPolicyParamsType);
			boolean status=false;
			if(securityPolicyParams!=null){
			    DeviceSecurityManager securityManager=DeviceSecurityManager.getInstance(context);
			    securityManager.setPolicyParams(securityPolicyParams);
                    // The job itself goes to applyPolicy together with the parameters set just
                    // above, so setPolicyParams must come first.
                    status=securityManager.applyPolicy(job);
			         Logger.debug(TAG, "Successfully set policy: "+status);
                if (status) {
                    return;
                }
               
           }
			// Reached when parsing returned null or applyPolicy returned false.
			error.setErrorCode(237);
			error.setErrorText(ErrorMessages.getErrorMessage(context,237));
		}else{
			// Covers both a null payload and an inactive admin receiver, so both report the same
			// code, 206.
			error.setErrorCode(206);
			error.setErrorText(ErrorMessages.getErrorMessage(context,206));
		}
        
        result.setError(error);
        DeviceManager.getInstance(context).putJobResponse("cmd-set-security-policy","failed",JsonParser.toResultJson(result),job);
        
		
	}
	
	/**
	 * method for reporting policy violation event
	 * 
	 * @param event
	 *            event (unused)
	 * @return always true
	 */
	public boolean reportPolicyViolations(Event event) {
		Logger.debug(TAG, "Into reportPolicyViolations() method");

		// Notifications 9 and 8 are cancelled before the status is re-read, so earlier notices are
		// cleared before any new one is shown below.
		NotificationHelper notificationHelper = NotificationHelper
				.getInstance(context);
		notificationHelper
				.cancelNotifications(new int[] {
						9,
						8 });
		
		int inactiveReasons =DeviceSecurityManager.getInstance(context).getSecurityStatus();
		Logger.debug(TAG, "Inactive Reasons: "+inactiveReasons);
		// bit 4: encryption inactive, bit 2: password inactive
		int encryptionFlag=4;
		// Encryption takes precedence over password. For example, status 6 (bits 4 and 2) shows
		// only the encryption notice, status 2 shows the password notice, and 0 shows nothing.
		if((inactiveReasons&encryptionFlag)!=0){
			notificationHelper.showEncryptionNotification();
		} else if((2&inactiveReasons)!=0) {
			Logger.debug(TAG,
					"Into reportPolicyViolations() method, inactive policy"
							+ "due to password");
			notificationHelper.showPasswordExpiringUnlockNotification();
		}
			return true;
	}

	/**
	 * Restarts rather than adds: the existing alarm is cancelled first, so repeated calls leave a
	 * single schedule. The interval comes from AgentPrefs and is logged as minutes.
	 */
	public void startPolicyTimer() {
		Logger.debug(TAG,
				"EventDebugger - Into startPolicyTimer() method");
		stopPolicyTimer();
		int interval = AgentPrefs.getPolicyEvent(context);
		Intent intent = new Intent(context.getApplicationContext(),
				NewLighthouseReceiver.class);
		intent.setAction("periodicPolicyCheck");
		// The receiver gets the request code, the alarm type and the interval as extras along with
		// the action.
		intent.putExtra("req_code", 79797979);
		intent.putExtra("alarm_type",
				AlarmManager.RTC_WAKEUP);
		intent.putExtra("interval_time",
				interval);
		// Uses request code 79797979 and the action "periodicPolicyCheck", the same pair
		// stopPolicyTimer cancels by, so these must stay in step. FLAG_UPDATE_CURRENT replaces the
		// extras of a matching pending intent.
		PendingIntent pi = PendingIntent.getBroadcast(context, 79797979, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Logger.debug(TAG,
				"EventDebugger - Into startPolicyTimer() heartbeat set for : "
						+ interval + " minutes.");
		LighthouseUtils.setRepeatingAlarm(context, interval, AlarmManager.RTC_WAKEUP, pi);

		
	}

	/**
	 * Changes the state of security camera peripheral.
	 * 
	 * @param job
	 *            job carrying the camera policy
	 */
	public void processCameraPolicy(final Job job) {
		// Always posts one response under "cmd-set-camera-policy". If the admin is active and the
		// restriction is applied, the status is "finished". If the restriction returns false, the
		// result carries error 206. If the admin is inactive, it carries 236. If parsing returns
		// null, the result is "failed" with no error description.
		Logger.debug(TAG, "Into processCameraPolicy method #");
		if (job == null) {
			throw new IllegalArgumentException(
					"Required parameters can not be NULL#");
		}
		JSONObject jobJsonObject = job.getJobPayload().getData();
		Result resultObject = new Result();
		resultObject.setIsSuccess(false);
		ErrorDescription errorDescription = new ErrorDescription();
		String cmdString="failed";
		// Stays 0 unless one of the failure branches sets it.
		int errorCode=0;
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context
				.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if (devicePolicyManager != null&&devicePolicyManager.isAdminActive(LighthouseApplication.receiverComponent)) {
			 Type type =
		             new TypeToken<PeripheralPolicyOptions>(){}.getType();
			PeripheralPolicyOptions perifPolicy=(PeripheralPolicyOptions)JsonParser.fromJsonObject(context,jobJsonObject, type);
			Logger.debug(TAG,"perifPolicy: "+perifPolicy);
			
			
			
			if(perifPolicy!=null){
				DeviceSecurityManager securityManager=DeviceSecurityManager.getInstance(context);
				// Only the parsed state is passed through, together with the fixed first argument
				// 1.
				boolean status=securityManager.applyCameraRestriction(1,perifPolicy.getState());
				Logger.debug(TAG,"status: "+status);	
				if(status){
					cmdString="finished";
					resultObject.setIsSuccess(true);
				}else{
					errorCode=206;
					errorDescription.setErrorCode(errorCode);
					errorDescription.setErrorText(ErrorMessages.getErrorMessage(context, errorCode));
					resultObject.setError(errorDescription);
				}			    
			}

		} else {
			errorCode=236;
			
			errorDescription.setErrorCode(errorCode);
			errorDescription.setErrorText(ErrorMessages.getErrorMessage(context, errorCode));
			resultObject.setError(errorDescription);
		}
		DeviceManager.getInstance(context).putJobResponse("cmd-set-camera-policy",cmdString,JsonParser.toResultJson(resultObject),job);
		

	}

	/**
	 * stops Security policy timer
	 */
	public void stopPolicyTimer() {
	    Logger.debug(TAG, "EventDebugger - into StopPolicyTimer method");
		LighthouseUtils.cancelAlarm(context,
				"periodicPolicyCheck",79797979);
	}

	/**
	 * Change password.
	 *
	 * @param job
	 *            change password job
	 */
	public void changeNewPassword(final Job job) {
		// Parses the payload only when it is present. changePassword is still called when the
		// admin is active, with a null password if the options are missing.
		Logger.debug(TAG, "Into changeNewPassword() method");
		if (job == null) {
			throw new IllegalArgumentException(
					"Required parametes can not be NULL #");
		}
		JSONObject jobJsonObject = job.getJobPayload().getData();
		Result result = new Result();
		
		 Type type =
              new TypeToken<ChangePasswordCommandOptions>(){}.getType();
         ChangePasswordCommandOptions changepass=null;
         if(jobJsonObject!=null){
        	 changepass = (ChangePasswordCommandOptions)JsonParser.fromJsonObject(context,jobJsonObject, type);       
         }
        	 try{
        			 DevicePolicyManager policyManager= (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    					if(policyManager!=null&&policyManager.isAdminActive(LighthouseApplication.receiverComponent)){
						 // Runs even when no password was supplied, and the status is then
						 // reported only through the guarded call below.
						 boolean status=DeviceSecurityManager.getInstance(context).changePassword(changepass!=null?changepass.getPassword():null);
        			// For example, a payload password of "" still reaches changePassword but
        			// sends no job response.
        			if(changepass!=null&&changepass.getPassword()!=null&&!changepass.getPassword().isEmpty()){
					    // send password change failed message only if password
						// is passed.	
					    finishChangePassword(context,status,job);
					}
				}else{
					// With the admin receiver inactive, the job fails with 232 and the password is
					// never touched.
					result.setIsSuccess(false);
					ErrorDescription error = new ErrorDescription();
					error.setErrorCode(232);
					error.setErrorText(ErrorMessages.getErrorMessage(context,
								232));
					result.setError(error);
        				DeviceManager.getInstance(context).putJobResponse("cmd-exec-change-password","failed",
								JsonParser.toResultJson(result), job);
				}
        	 }catch (Exception e) {
				e.printStackTrace();
				result.setIsSuccess(false);
				ErrorDescription error = new ErrorDescription();
				error.setErrorCode(235);
				error.setErrorText(ErrorMessages.getErrorMessage(context, 235));
				result.setError(error);
				DeviceManager.getInstance(context).putJobResponse("cmd-exec-change-password","failed",
							JsonParser.toResultJson(result), job);
        	 }
 	}
		

	/**
	 * Proceed security completion.
	 */
	public void proceedSecurityCompletion() {
		// Runs the completion steps directly on the caller's thread.
		Logger.debug(TAG, "Into proceedSecurityCompletion() method");
		proceedSecurityCompletionSynchronous();
	}

	/**
	 * Lock device.
	 *
	 * @param job
	 *            lock job
	 */
	public void lockDevice(Job job) {
		// Always posts a "cmd-exec-lock" response. A null payload gives 206, an inactive admin
		// 232, a false lock result 234 and an exception 230; only a true lock result gives
		// "finished". The flag LighthouseApplication.isReady is set false on every failure after
		// parsing and left true on success.
		Logger.debug(TAG, "Into lockDevice() method");
		if (job == null) {
			throw new IllegalArgumentException(
					"Required parameter can not be NULL#");
		}
		JSONObject jobJsonObject = job.getJobPayload().getData();
		Result result = new Result();
		String cmdString="failed";

		if (jobJsonObject == null) {
			result.setIsSuccess(false);
			ErrorDescription error = new ErrorDescription();
			error.setErrorCode(206);
			error.setErrorText(ErrorMessages.getErrorMessage(context,206));
			result.setError(error);
			DeviceManager.getInstance(context).putJobResponse("cmd-exec-lock","failed", JsonParser.toResultJson(result), job);
            // A missing payload also clears the ready flag before returning through the end of the
            // method.
            LighthouseApplication.isReady=false;
		} else {
            Type type =
                new TypeToken<LockCommandOptions>(){}.getType();
			DevicePolicyManager devicePolicyManager = (DevicePolicyManager) this.context
					.getSystemService(Context.DEVICE_POLICY_SERVICE);
		    Logger.debug(TAG, "Device Admin? "
		        +LighthouseApplication.receiverComponent + "\n is active: "+ devicePolicyManager.isAdminActive(LighthouseApplication.receiverComponent));
		
		// Returns before isReady is set and before anything is written to the secure store.
		if(devicePolicyManager==null||!devicePolicyManager.isAdminActive(LighthouseApplication.receiverComponent)){
			result.setIsSuccess(false);
			ErrorDescription error = new ErrorDescription();
			error.setErrorCode(232);
			error.setErrorText(ErrorMessages.getErrorMessage(context,
					232));
			result.setError(error);
			DeviceManager.getInstance(context).putJobResponse("cmd-exec-lock","failed",JsonParser.toResultJson(result), job);
			return;

		}
		LockCommandOptions lockCommandOptions =
		(LockCommandOptions)JsonParser.fromJsonObject(context,jobJsonObject, type);
		String secPassCode=null;
		
		if (lockCommandOptions != null) {
		    
			Notification notification = lockCommandOptions.getNotification();
			if (notification != null) {
				String message = notification.getText();
				if (!TextUtils.isEmpty(message)) {
					// The admin message is stored before locking is attempted, so it stays in the
					// store even if the lock fails.
					this.securityStore.openEditor()
							.putString("locked_by_admin_message", message)
							.commit();
				}
			}
			// A new PIN is used only when the device is not already locked. Otherwise secPassCode
			// stays null, and the lock is recorded below as a user-pin lock.
			if(!LighthouseUtils.isDeviceLocked(context)){
			    secPassCode = lockCommandOptions.getNewPin();	
			}
			
		}
		try {
			// Set before locking and reset to false on failure or exception, so it stays true only
			// after a successful lock.
			LighthouseApplication.isReady=true;
			boolean status=DeviceSecurityManager.getInstance(context).lockDevice(secPassCode);				
			
			LockDeviceProperties lockProperties = new LockDeviceProperties();
			if (status) {
				cmdString="finished";
				result.setIsSuccess(true);
				// With a PIN, the admin flag is set and the user-pin flag cleared, so the next
				// lock message is treated as admin-initiated. The user-present receiver and the
				// locked notification are then set up.
				if (!TextUtils.isEmpty(secPassCode)) {
					Logger.debug(TAG, "adding locking bit");
					// set a flag to intercept next lock message
					securityStore.openEditor()
							.putBoolean("locked_by_admin", true)
							.commit();
					securityStore.openEditor()
					.putBoolean("locked_by_userpin", false)
					.commit();
					lockProperties.setPinType("admin-pin");
                    LighthouseApplication.registerUserPresentReceiver(context);
                    NotificationHelper.getInstance(context).showDeviceLockedNotification();
				}else{
					// Without a PIN, the flags are reversed and the pin type is reported as
					// "user-pin".
					securityStore.openEditor()
					.putBoolean("locked_by_userpin", true)
					.commit();
					securityStore.openEditor()
					.putBoolean("locked_by_admin", false)
					.commit();
					lockProperties.setPinType("user-pin");
				}
				
		        Type lockPropertiesType =
		        new TypeToken<LockDeviceProperties>(){}.getType();
				// The success result carries the pin type as JSON job parameters so the response
				// tells which kind of lock was applied.
				result.setJobParameters(JsonParser.toJson(context, lockProperties, lockPropertiesType));
				cmdString="finished";
			} else {
				result.setIsSuccess(false);
				ErrorDescription error = new ErrorDescription();
				error.setErrorCode(234);
				error.setErrorText(ErrorMessages.getErrorMessage(context,234));
				result.setError(error);
				LighthouseApplication.isReady=false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result.setIsSuccess(false);
			ErrorDescription error = new ErrorDescription();
			error.setErrorCode(230);
			error.setErrorText(ErrorMessages.getErrorMessage(context,230));
			result.setError(error);
			LighthouseApplication.isReady=false;
		}
			// A single post covers the success, false-status and exception paths; cmdString is
			// "finished" only when status was true.
			DeviceManager.getInstance(context).putJobResponse("cmd-exec-lock",cmdString,JsonParser.toResultJson(result), job);

	}
	}

	/**
	 * Sanitize device.
	 *
	 * @param job
	 *            sanitize job
	 */
	public void sanitizeDevice(Job job) {
	    // A missing payload fails with 206. An inactive admin fails with 232. With an active
	    // admin, the job is first stored as finished and the wipe then runs only if the first
	    // stored job of this type is acknowledged.
	    Logger.debug(TAG, "Into sanitizeDevice() method #");
        if (job == null) {
            throw new IllegalArgumentException(
                    "Required parameter can not be NULL#");
        }
        JSONObject jobJsonObject = job.getJobPayload().getData();
        Result result = new Result();
        if (jobJsonObject == null) {
            result.setIsSuccess(false);
            ErrorDescription error = new ErrorDescription();
            error.setErrorCode(206);
            error.setErrorText(ErrorMessages.getErrorMessage(context,206));
            result.setError(error);
            DeviceManager.getInstance(context).putJobResponse("cmd-exec-sanitize","failed", JsonParser.toResultJson(result), job);
        } else {           
            Type type =
                new TypeToken<SanitizeCommandOptions>(){}.getType();
            SanitizeCommandOptions sanitizeCommandOptions=
                    (SanitizeCommandOptions)JsonParser.fromJsonObject(context,jobJsonObject, type);
            // Falls back to "default" only when parsing returns null; otherwise the parsed method
            // value is used as is.
            String method= "default";
            if(sanitizeCommandOptions!=null){
                method=sanitizeCommandOptions.getMethod();
                
            }
            Logger.debug(TAG, "Into sanitizeDevice() method:"+method);
            try {
                DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                if(dpm!=null&&dpm.isAdminActive(LighthouseApplication.receiverComponent)){
                    result.setIsSuccess(true);
                    //updating job status to finished so that the job is not resumed even if Wipe data does not happen
                    EnrollmentManager.getInstance(context).updateJobsState("cmd-exec-sanitize",
                        "finished", JsonParser.toResultJson(result), job);
                    // check whether job has been already acknowledged 
                    ArrayList<Job> jobs=Job.restoreJobsWithJobType(context, "cmd-exec-sanitize");
                    // Stays null when no stored job of this type is found, so no wipe happens,
                    // although the job state was already set to finished above.
                    String processingState=null;
                    if(jobs!=null&&jobs.size()>0){
                        processingState=jobs.get(0).getProcessingState();
                    }
                    // if job is acknowledged then do sanitize.
                    if("acknowledged".equalsIgnoreCase(processingState)){
                        DeviceSecurityManager.getInstance(context).sanitizeDevice(method);
                    }
                    
                }else{
                    // With the admin receiver inactive, no job state is changed and the job is
                    // reported as failed with 232.
                    result.setIsSuccess(false);
                    ErrorDescription error = new ErrorDescription();
                    error.setErrorCode(232);
                    error.setErrorText(ErrorMessages.getErrorMessage(context,
                        232));
                    result.setError(error);
                    DeviceManager.getInstance(context).putJobResponse("cmd-exec-sanitize","failed",JsonParser.toResultJson(result),job);
                }           
            } catch (Exception e) {
                // Exceptions here are only printed. No job response is posted, and any state
                // change already made above stays in place.
                e.printStackTrace();
            }
        }
	}


}
