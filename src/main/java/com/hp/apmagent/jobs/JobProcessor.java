/*
 * Runs one background worker that takes Job objects off a queue one at a time and hands each to a
 * handler chosen by its payload job type. Callers get the shared instance through getInstance and
 * add work with enqueue, and isQueued checks for a pending job with the same job id. The run loop
 * blocks on the queue until running is cleared. processJob sends password, security and camera
 * policy jobs to SecurityPolicyCommands and most other known types to DeviceManager2. It reports
 * unrecognised types back as failed.
 */
package com.hp.apmagent.jobs;

import android.content.Context;
import android.os.Process;

import com.hp.apmagent.device.DeviceManager2;
import com.hp.apmagent.device.SecurityPolicyCommands;
import com.hp.apmagent.json.JsonParser;
import com.hp.apmagent.model.Job;
import com.hp.apmagent.model.JobPayload;
import com.hp.apmagent.model.JobSecurityBlock;
import com.hp.util.Logger;

import java.util.HashMap;

public class JobProcessor extends QueueWorker {
    private static String LOG_TAG = JobProcessor.class.getSimpleName();

    /**
     * Queue entry that wraps a job; key takes part in equality when it is set, but enqueue never
     * sets it, so entries made here compare by job id.
     */
    private static class QueuedJob {
        public String key;
        public Job job;

        @Override
        public boolean equals(Object obj){
            if(this == obj){
                return true;
            }
            if(obj == null){
                return false;
            }
            if(getClass() != obj.getClass()){
                return false;
            }
            QueuedJob other = (QueuedJob) obj;
            // A non-null key decides equality on its own and ignores the job.
            if(key != null){
                return key.equals(other.key);
            }
            if(job == null){
                return false;
            }else if((other.job == null)){
                return false;
            }
            // With no key, two entries are equal when their jobs have the same id: two distinct
            // Job objects that both have id 7 match. This is what lets isQueued find a pending job
            // from a fresh wrapper.
            return job.getJobId() == other.job.getJobId();
        }

        public int hashCode(){
            final int prime = 31;
            int result = 1;
            result = prime * result
                    + ((job == null) ? 0 : job.hashCode());
            return result;
        }
        @Override
        public String toString(){
            return job.toString();
        }
    }
    private static JobProcessor instance;
    private JobProcessor(Context context){
        // Keeps the application context, so the singleton does not hold on to the caller's
        // context.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized on the class, so concurrent first calls build only one instance; later calls
     * ignore their context argument.
     */
    public static synchronized JobProcessor getInstance(Context context){
        if(instance == null){
            instance = new JobProcessor(context);
        }
        return instance;
    }

    @Override
    public synchronized void reset(){
        super.reset();
        instance = null;
    }

    public synchronized void enqueue(Job job){
        Logger.info(LOG_TAG, "inside put adding job to queue: "+ job);
        try {
            QueuedJob queuedJob = new QueuedJob();
            queuedJob.job = job;
            // Appending at the tail means jobs are processed in the order they were enqueued; an
            // IllegalStateException from the queue reaches the caller as an Error.
            queue.addLast(queuedJob);
        }
        catch (IllegalStateException ex){
            throw new Error(ex);
        }
    }


    public synchronized boolean isQueued(Job job){
        // Builds a throwaway wrapper only to use QueuedJob.equals, so the result is true when any
        // pending job has the same job id.
        QueuedJob queued = new QueuedJob();
        queued.job = job;
        return queue.contains(queued);
    }

    @Override
    public void run(){
        // Lowers the worker thread to background priority so job handling does not compete with
        // foreground work.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        QueuedJob queuedJob;
        // running is shared with QueueWorker and is re-checked after every job or interruption.
        while(running){
            try {
                queuedJob = (QueuedJob) queue.take();
            }
            catch (InterruptedException ex){
                // re-throwing would cause termination
                continue;
            }
            // Runs on this worker thread; an unchecked exception from a handler is not caught here
            // and leaves run().
            processJob(queuedJob.job);
        }
    }

    private void processJob(Job job) {
        Logger.debug(LOG_TAG, "Into processJob() method");
        if (job != null) {
            Logger.debug("LogUtil", "Job valid : " + job.toString());
            // The payload must be non-null, or this throws before any handler runs. Some types
            // below match ignoring case and some match exactly, so "CMD-CONFIG-SYNC" reaches
            // handleConfigChanges while "EXEC-GET-INVENTORY" falls through to the unknown-type
            // branch.
            String jobType = job.getJobPayload().mJobType;
            Logger.debug(LOG_TAG, "processJob jobType : " + jobType);
            // Fetched up front because several branches below share it.
            DeviceManager2 deviceManager = DeviceManager2.getInstance(context);
            // Recognised types with no action end here without any result being reported.
            if ("cmd-get-device-information".equalsIgnoreCase(jobType)) {
                // no action for this job type
            } else if ("cmd-exec-change-password".
                    equalsIgnoreCase(jobType)) {
                SecurityPolicyCommands.getInstance(context).changeNewPassword(job);
            } else if ("cmd-set-security-policy".
                    equalsIgnoreCase(jobType)) {
                SecurityPolicyCommands.getInstance(context).setSecurityPolicy(job);
            } else if ("cmd-set-camera-policy".
                    equalsIgnoreCase(jobType)) {
                SecurityPolicyCommands.getInstance(context).processCameraPolicy(job);
            } else if ("cmd-exec-set-network".
                    equalsIgnoreCase(jobType)) {
                // no action for this job type
            } else if ("cmd-install-application-catalog".
                    equals(jobType)) {

                deviceManager.processAppGoldList(job);
            } else if ("change-global-policy".
                    equals(jobType)) {
                deviceManager.changeLocationPolicy(job);
            } else if ("exec-get-inventory".equals(jobType)) {
                // no action for this job type
            } else if ("AnalyticsConfigurationPolicies".
                    equalsIgnoreCase(jobType)) {
                deviceManager.changeWebHistoryPolicy(job);
            } else if ("ChangeDeviceOwnership".
                    equalsIgnoreCase(jobType)) {
                deviceManager.changeDeviceOwnership(job);
            } else if ("cmd-config-sync".
                    equalsIgnoreCase(jobType)) {
                deviceManager.handleConfigChanges(job);
            } else if ("MPIPolicyOptions".
                    equalsIgnoreCase(jobType)) {
                deviceManager.submitHelpRequestOption(job);

            } else {
                // Any other type is answered through sendJobResult with status "failed". The
                // security block must be non-null here because its timestamp is read.
                JobPayload payload = job.getJobPayload();
                JobSecurityBlock block = job.getSecurityBlock();
                HashMap<String, String> auditDataRespBody = new HashMap<String, String>();
                auditDataRespBody.put("unknown job type", jobType);
                auditDataRespBody.put("job type", payload.getJobType());
                auditDataRespBody.put("job service key", payload.getServiceKey());
                auditDataRespBody.put("job job id", Integer.toString(payload.getJobId()));

                auditDataRespBody.put("job timestamp", block.getTimeStamp());
                auditDataRespBody.put("job response", payload.getJobResponse());

                auditDataRespBody.put("job json", JsonParser.toJobJson(job));
                deviceManager.sendJobResult("failed",
                            job.getData(), 242,
                        jobType, job);
            }
        }else{
            // Reached when a null job was enqueued; it is only logged, and the loop goes on.
            Logger.debug(LOG_TAG, "Job Queue is Empty.");
        }
    }

}
