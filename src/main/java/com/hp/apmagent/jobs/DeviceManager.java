/*
 * Gives the rest of the agent device actions through a singleton that turns each call into a named
 * command on CommandQueue. Each command carries this class's own JobStatusListener, so results
 * come back through it. That listener is registered with CommandQueue in the constructor, which
 * also lets its commands pass the queue's listener check. Its callbacks are relayed into a
 * JobStatusBroadcaster that outside JobStatusAdapter objects join through addListener. Separately,
 * two timer-driven loops keep prompting for device admin activation and recheck the push
 * registration key with a growing delay.
 */
package com.hp.apmagent.jobs;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import com.hp.apmagent.model.AnalyticsData;
import com.hp.apmagent.model.Event;
import com.hp.apmagent.model.Job;
import com.hp.apmagent.model.User;
import com.hp.apmagent.receiver.AgentDeviceAdminReceiver;
import com.hp.apmagent.utils.AppConfig;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.util.ApiException;
import com.hp.util.Logger;
import com.hp.lhagent.data.security.SecurePreferences;

import java.util.Timer;
import java.util.TimerTask;

public class DeviceManager {
    protected static final String TAG = DeviceManager.class.getSimpleName();

    private static DeviceManager instance;
    private CommandQueue commandQueue = null;
    private Context context;

    // antitheft activation
    private ActivateAdminTask adminTask;
    /**
     * Timer and task for the current admin retry, replaced on every activateDeviceAdmin call.
     */
    private Timer adminTimer;

    // GCM registration
    private RegisterGcmTask gcmTask;
    /**
     * Timer and task for the current GCM check, replaced on every scheduleRegisterGcm call.
     */
    private Timer gcmTimer;

    /**
     * Registered with CommandQueue, so commands enqueued with it are not dropped by the queue's
     * hasListener check; its callbacks relay into broadcaster.
     */
    private JobStatusListener listener = new JobStatusListener() {
        public void onProvisioningResult(int success, ApiException error) {
            broadcaster.onProvisioningResult(success, error);
        }
        public void onRegistrationResult(int success, ApiException error) {
            broadcaster.onRegistrationResult(success, error);
        }
        public void onFetchJobsResult(int success, ApiException error) {
            broadcaster.onFetchJobsResult(success, error);
        }
        public void onSyncJobResult(int success, ApiException error) {
            broadcaster.onSyncJobResult(success, error);
        }
        public void onUserRegionResult(int success, ApiException error, String regionUrl) {
            broadcaster.onUserRegionResult(success, error, regionUrl);
        }
        public void onSignInResult(int success, ApiException error) {
            broadcaster.onSignInResult(success, error);
        }
    };
    private JobStatusBroadcaster broadcaster;

    private DeviceManager(Context context){
        this.context = context.getApplicationContext();
        // Getting the queue here creates it on first use, and that starts its worker.
        commandQueue = CommandQueue.getInstance(context);
        commandQueue.addListener(listener);
        broadcaster = new JobStatusBroadcaster(this.context);
    }

    public static final DeviceManager getInstance(Context context){
        if(instance == null){
            instance = new DeviceManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Enqueues a getJobs command, so the queue worker has EnrollmentManager fetch jobs.
     */
    public void getJobs(){
        Logger.debug(TAG, "Into getJobs() method ");
        commandQueue.getJobs(listener);
    }

    public void registerDevice(com.google.android.gms.common.api.GoogleApiClient client, AnalyticsData data){
        commandQueue.registerDevice(listener, client, data);
    }

    public void signIn(User user){
        commandQueue.signIn(listener, user);
    }

    public void putJobResponse(String jobType, String status, String response, Job job){
        commandQueue.putJobResponse(listener, jobType, status, response, job);
    }

    public void doProvisioning(boolean fromEnrollment){
        commandQueue.doProvisioning(listener, fromEnrollment);
    }

    /**
     * Records whether the device holds a valid server key; clearing it provisions again through the
     * key-revocation path (doProvisioning(false)).
     */
    public void setProvisioned(boolean provisioned){
        SecurePreferences.getInstance(context).openEditor()
                .putBoolean("key_is_provisioing_done", provisioned).commit();
        if (!provisioned) {
            doProvisioning(false);
        }
    }

    /**
     * Adapters added here receive the relayed callbacks; the broadcaster keys a map by them, so
     * adding the same object twice keeps one entry.
     */
    public void addListener(JobStatusAdapter listener){
        broadcaster.addListener(listener);
    }

    /**
     * Tears down the queue, the pending sync manager and stored device state, then drops the
     * singleton. The next getInstance builds a new DeviceManager, which registers with a newly
     * built CommandQueue.
     */
    public void reset(){
        CommandQueue.getInstance(context).reset();
        PendingSyncManager.getInstance(context).shutdown();
        LighthouseUtils.resetDeviceState(context);
        instance = null;
    }

    public void removeListener(JobStatusAdapter listener){
        broadcaster.removeListener(listener);
    }

    public void getUserRegion(User user) {
        commandQueue.getUserRegion(listener, user);
    }

    public void unenrollDevice() {
        Logger.debug(TAG, "Inside unenrollDevice");
        commandQueue.unenrollDevice(listener);
    }

    public void initiateAntiTheftMode() {
        Logger.debug(TAG, "Inside initiateAntiTheftMode()");
        // CommandQueue ignores this request while an earlier one is still pending.
        commandQueue.initiateAntiTheftMode();
    }

    /**
     * Prompts for device admin activation and retries until it is active.
     */
    public void activateDeviceAdmin() {
        Logger.debug(TAG, "Inside forceActivateDPM()");
        final DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        final ComponentName adminComponent
                = new ComponentName(context, AgentDeviceAdminReceiver.class);

        // Cancelling any earlier timer first keeps at most one retry scheduled, even when this
        // runs from the retry task itself.
        if (adminTimer != null) {
            adminTimer.cancel();
        }
        if (adminTask != null) {
            adminTask.cancel();
        }

        // Prompts only while admin is inactive and the device is enrolled or in anti-theft mode.
        // Once either condition fails, no new task is scheduled and the retry chain stops.
        if (!devicePolicyManager.isAdminActive(adminComponent)) {
            if (LighthouseUtils.isEnrolledOrAntiTheftModeOn(context)) {
                LighthouseUtils.launchDeviceAdminPrompt(context);
                adminTimer = new Timer();
                adminTask = new ActivateAdminTask();
                // ActivateAdminTask calls back into this method after 10000 ms, so the prompt
                // repeats every 10 seconds until admin becomes active.
                adminTimer.schedule(adminTask, 10000L);
            }
        }
    }

    /**
     * Schedules a GCM key validation, with a delay that grows on each call.
     */
    public void scheduleRegisterGcm() {
        Logger.debug(TAG, "Inside scheduleRegisterGCM()");
        if (gcmTimer != null) {
            gcmTimer.cancel();
        }
        if (gcmTask != null) {
            gcmTask.cancel();
        }
        gcmTimer = new Timer();
        gcmTask = new RegisterGcmTask();
        // Each call waits the current AppConfig.gcmRetryDelay and then raises it by 30000 ms: with
        // a delay D, three calls wait D, D+30000 and D+60000. The value is static and reset() does
        // not touch it, so the growth persists.
        gcmTimer.schedule(gcmTask, AppConfig.gcmRetryDelay);
        AppConfig.gcmRetryDelay += 30000L;
    }

    public void validateGcmKeyAsync() {
        Logger.debug(TAG, "Inside validateGCMKeyAsync()");
        // A new thread is started on each call, so the caller is not blocked by the check.
        Thread thread = new Thread() {
            @Override
            public void run() {
                validateGcmKeySync();
            }
        };
        thread.start();
    }

    public void validateGcmKeySync() {
        Logger.debug(TAG, "Inside validateGCMKeySync()");

        // Fires a heartbeat event only when no registration id is cached, a push registration id
        // exists, and the device is enrolled or in anti-theft mode; TextUtils.isEmpty treats null
        // as empty.
        if (true == TextUtils.isEmpty(LighthouseUtils.getCachedRegistrationId(context))
                && false == TextUtils.isEmpty(LighthouseUtils.getPushRegistrationId(context))
                && true == LighthouseUtils.isEnrolledOrAntiTheftModeOn(context)) {
            Event.pushEvent(context, "trigger_heartbeat", "DeviceChangedEvent");
        }
    }

    /**
     * Task that tries to activate device admin
     */
    private class ActivateAdminTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's thread and reschedules itself through activateDeviceAdmin.
            activateDeviceAdmin();
        }
    }

    /**
     * Task that validates the GCM key
     */
    private class RegisterGcmTask extends TimerTask {
        @Override
        public void run() {
            Logger.debug(TAG, "Inside RegisterGCMTask run()");
            validateGcmKeySync();
        }
    }
}
