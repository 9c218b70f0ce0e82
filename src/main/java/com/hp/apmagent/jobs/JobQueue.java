/*
 * Singleton worker that carries out command jobs one at a time, in the order they were queued.
 * enqueue wraps each Job in a JobTask and appends it to the deque. The thread launched by start
 * takes tasks, and processJob routes each job by its payload job type to DeviceManager2 or
 * SecurityPolicyCommands. Unrecognized types are reported back as failed. reset stops the thread,
 * drops pending tasks and clears the singleton, so the next getInstance builds a fresh worker.
 */
package com.hp.apmagent.jobs;

import android.content.Context;

import com.hp.apmagent.device.DeviceManager2;
import com.hp.apmagent.device.SecurityPolicyCommands;
import com.hp.apmagent.json.JsonParser;
import com.hp.apmagent.model.Job;
import com.hp.apmagent.model.JobPayload;
import com.hp.apmagent.model.JobSecurityBlock;
import com.hp.util.Logger;

import java.util.HashMap;

public class JobQueue extends QueueWorker {

    private static String TAG = JobQueue.class.getSimpleName();

    private static JobQueue instance = null;

    private JobQueue(Context context) {
        // Only the application context is kept, so this long-lived singleton does not hold on to
        // the caller's shorter-lived context.
        this.context = context.getApplicationContext();
    }

    public static synchronized JobQueue getInstance(Context context) {
        if (instance == null) {
            instance = new JobQueue(context);
        }

        return instance;
    }

    // Dispatches a command job to the handler for its job type.
    private void processJob(Job job) {
        Logger.debug(TAG, "Into processJob() method");

        if (job != null) {
            Logger.debug("LogUtil", "Job valid : " + job.toString());

            // The type is read from the payload field and compared without regard to case, so
            // "CMD-EXEC-LOCK" also selects the lock branch.
            String mJobType = job.getJobPayload().mJobType;
            Logger.debug(TAG, "processJob jobType : " + mJobType);
            DeviceManager2 deviceManager = DeviceManager2.getInstance(context);
            if ("cmd-exec-alert".equalsIgnoreCase(mJobType)) {
                deviceManager.alarmDevice(job);
            } else if ("cmd-exec-lock".equalsIgnoreCase(mJobType)) {
                SecurityPolicyCommands securityPolicy = SecurityPolicyCommands.getInstance(context);
                securityPolicy.lockDevice(job);
            } else if ("cmd-exec-sanitize".equalsIgnoreCase(mJobType)) {
                SecurityPolicyCommands securityPolicy = SecurityPolicyCommands.getInstance(context);
                securityPolicy.sanitizeDevice(job);
            } else if ("cmd-get-device-location".equalsIgnoreCase(mJobType)) {
                deviceManager.getDeviceLocation(job);
            } else {
                JobPayload jobPayload = job.getJobPayload();
                JobSecurityBlock mSecurity = job.getSecurityBlock();
                HashMap<String, String> text = new HashMap<>();
                text.put("unknown job type", mJobType);
                text.put("job type", jobPayload.getJobType());
                text.put("job service key", jobPayload.getServiceKey());
                text.put("job job id", Integer.toString(jobPayload.getJobId()));
                text.put("job timestamp", mSecurity.getTimeStamp());
                text.put("job response", jobPayload.getJobResponse());
                text.put("job json", JsonParser.toJobJson(job));

                // An unrecognized job type is not dropped silently: a "failed" result carrying the
                // job's data, code 242 and the type string goes back through DeviceManager2.
                deviceManager.sendJobResult("failed", job.getData(), 242, mJobType,
                        job);
            }
        } else {
            Logger.debug(TAG, "Job Queue is Empty.");
        }
    }

    @Override
    public synchronized void reset() {
        super.reset();
        instance = null;
    }

    /**
     * Adds {@code job} to the end of the queue.
     *
     * @param job - the job request to be processed
     */
    public synchronized void enqueue(Job job) {
        Logger.info(TAG, "inside put adding job to queue: " + job);
        try {
            JobTask jobTask = new JobTask();
            jobTask.job = job;

            queue.addLast(jobTask);
        } catch (IllegalStateException e) {
            //This should never happen; the queue should be unbounded.
            throw new Error(e);
        }
    }

    public synchronized boolean isPending(Job job) {
        JobTask jobTask = new JobTask();
        jobTask.job = job;

        Logger.debug(TAG, "EventDebugger - Inside isRequestPendingInQueue Test " + queue.toString());
        // The deque's contains uses JobTask.equals, which compares job ids only. For example, if a
        // job with id 7 is already queued, isPending returns true for any other Job object whose
        // id is 7.
        return queue.contains(jobTask);
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        while (running) {
            JobTask jobTask;
            try {
                // take blocks until a task arrives. An interrupt from stop lands in the catch, and
                // the while condition then ends the loop once running is false.
                jobTask = (JobTask) queue.take();
            } catch (InterruptedException ie) {
                continue; // Should terminate if we are no longer running
            }
            // Jobs run on this single thread, so a slow handler delays every job queued behind it.
            processJob(jobTask.job);
        }
    }

    private static class JobTask {

        public Job job;

        @Override
        public boolean equals(Object obj) {
            Job that = ((JobTask) obj).job;

            // This assumes obj is a JobTask whose job and payload are non-null; a task of any
            // other type throws ClassCastException.
            return this.job.getJobPayload().mJobId == that.getJobPayload().mJobId;
        }

        @Override
        public int hashCode() {
            // The hash depends only on the job id, just as equals does, so equal tasks hash alike.
            // For id 5 it gives 62 + 5 = 67.
            return 31 * 2 + job.getJobPayload().mJobId;
        }

        @Override
        public String toString() {
            return job.toString();
        }
    }
}
