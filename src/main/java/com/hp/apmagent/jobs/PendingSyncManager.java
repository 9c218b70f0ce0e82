/*
 * Keeps stored jobs and events moving through three worker queues. The constructor obtains the
 * JobQueue, EventQueue and JobProcessor singletons. startWorkers launches their threads, and
 * shutdown resets them and clears this singleton. Each poke runs one sweep on a new thread, in
 * this order: finished and failed jobs are re-synced, failed events older than 30 seconds are
 * returned to new, NEW jobs go to JobQueue or JobProcessor, and new events go to EventQueue.
 * Because events are reset to new before the new-event query runs, the same sweep re-enqueues
 * them.
 */
package com.hp.apmagent.jobs;

import android.content.Context;
import android.text.TextUtils;

import com.hp.apmagent.device.DeviceManager2;
import com.hp.apmagent.model.Event;
import com.hp.apmagent.model.Job;
import com.hp.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PendingSyncManager {
    private static String TAG = PendingSyncManager.class.getSimpleName();

    private static PendingSyncManager instance = null;

    private Context context;
    private JobQueue jobQueue;
    private EventQueue eventQueue;
    private JobProcessor secondaryQueue;

    private PendingSyncManager(Context context) {
        this.context = context.getApplicationContext();

        jobQueue = JobQueue.getInstance(this.context);
        eventQueue = EventQueue.getInstance(this.context);
        secondaryQueue = JobProcessor.getInstance(this.context);
    }

    public static synchronized PendingSyncManager getInstance(Context context) {
        if (instance == null) {
            instance = new PendingSyncManager(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * An event already matched by EventQueue.isPending is skipped. Otherwise its state is saved as
     * in_progress before it is enqueued, so later "new" queries do not fetch it again while it
     * waits.
     */
    private synchronized void addEventToQueue(Event event) {
        Logger.info(TAG, "EventDebugger - addToQueue Event : " + event);
        if (!eventQueue.isPending(event)) {
            event.setEventState("in_progress");
            Logger.info(TAG, "EventDebugger - update Event addToQueue()");
            event.updateEvent(context);
            eventQueue.enqueue(event);
        }
    }

    private synchronized void addJobToQueue(Job job) {
        Logger.info(TAG, "[addToQueue] job type: " + job);
        // Command jobs go to JobQueue, where duplicates are detected by job id. All other jobs go
        // to JobProcessor and are checked with its isQueued. In both cases the job is saved as
        // inprogress before it is enqueued.
        if (job.isCommand()) {
            if (!jobQueue.isPending(job)) {
                job.setProcessingState("inprogress");
                job.updateJob(context);
                jobQueue.enqueue(job);
            }
        } else {
            if (!secondaryQueue.isQueued(job)) {
                job.setProcessingState("inprogress");
                job.updateJob(context);
                secondaryQueue.enqueue(job);
            }
        }
    }

    public synchronized void poke() {
        Logger.info(TAG, "inside poke");
        // poke returns immediately, and the whole sweep runs on a fresh thread.
        new Thread() {
            @Override
            public void run() {
                // The thread locks its own manager, the same monitor the synchronized methods use.
                // Concurrent pokes therefore run their sweeps one after another, and the nested
                // synchronized calls re-enter the lock the thread already holds.
                synchronized (PendingSyncManager.this) {

                    processPendingJobs();
                    processPendingEvents();

                    ArrayList<Job> allNewJobs = new ArrayList<Job>();
                    final List<Job> newPutJobs = Job.restoreJobsWithState(context, "NEW");
                    if (newPutJobs != null && newPutJobs.size() > 0) {
                        allNewJobs.addAll(newPutJobs);
                    }


                    Logger.info(TAG, "EventDebugger - [poke] size of new job list: " + allNewJobs.size());
                    Logger.info(TAG, "EventDebugger - Job List Details : " + allNewJobs.toString());

                    // Add the new jobs to respective queue.
                    if (allNewJobs.size() > 0) {
                        Iterator<Job> itr = allNewJobs.iterator();
                        while (itr.hasNext()) {
                            Job job = itr.next();
                            addJobToQueue(job);
                        }
                    }

                    //retrieve the new events
                    List<Event> newEvents = Event.restoreEvents(context, null, null, "new");

                    Logger.info(TAG, "EventDebugger - [poke] Count of new events : " + newEvents.size());
                    Logger.info(TAG, "EventDebugger - Loop start ");

                    //Send each to the queue
                    Iterator<Event> iterNewEvents = newEvents.iterator();
                    while (iterNewEvents.hasNext()) {
                        Event newEvent = iterNewEvents.next();
                        addEventToQueue(newEvent);
                    }

                    Logger.info(TAG, "EventDebugger - Loop End ");
                }
            }
        }.start();
    }

    public synchronized void processPendingJobs() {
        Logger.debug(TAG, "processPendingPutJobsSync");
        ArrayList<Job> jobs = new ArrayList<Job>();
        // Jobs already marked finished or failed are not enqueued again. Each is handed to
        // EnrollmentManager.syncJob, and application-catalog jobs first have their gold list
        // re-sent.
        final List<Job> finishedPutJobs = Job.restoreJobsWithState(context, "finished");
        if (finishedPutJobs != null && !finishedPutJobs.isEmpty()) {
            jobs.addAll(finishedPutJobs);
        }

        final List<Job> failedPutsJobs = Job.restoreJobsWithState(context, "failed");
        if (failedPutsJobs != null && !failedPutsJobs.isEmpty()) {
            jobs.addAll(failedPutsJobs);
        }

        if (!jobs.isEmpty()) {
            Iterator<Job> iterator = jobs.iterator();
            while (iterator.hasNext()) {
                Job job = iterator.next();
                Logger.debug(TAG, "Retrying for Put Job " + job.getJobPayload().mJobId);
                if ("cmd-install-application-catalog".equals(job.getJobType())) {
                    DeviceManager2 deviceManager = DeviceManager2.getInstance(context);
                    deviceManager.resendAppGoldList(context, job);
                }
                if ("cmd-exec-sanitize".equals(job.getJobType())) {
                    //this is a sanitize job. Let's avoid putting a job response and let the job process handle that
                    Logger.debug(TAG, "Job is a sanitize job. Let's avoid putting a job response and let the job process handle that");
                    // Only this job is skipped; the jobs after it in the list are still synced.
                    continue;
                }
                final EnrollmentManager enrollmentManager = EnrollmentManager.getInstance(context);
                enrollmentManager.syncJob(job);
            }
        }
    }

    public synchronized void processPendingEvents() {
        Logger.debug(TAG, "processPendingEventsSync");
        //retrieve the failed  events

        List<Event> updateEvents = Event.restoreEvents(context, null, null, "failed");
        Logger.debug(TAG, "EventDebugger - processPendingEventsSync() Started for loop for update events");
        //Move back to the new state if time stamp is older than 30 seconds of current time.
        Iterator<Event> updateEventsItr = updateEvents.iterator();
        while (updateEventsItr.hasNext()) {
            Event updateEvent = updateEventsItr.next();
            Logger.debug(TAG, "EventDebugger - processPendingEventsSync() " + updateEvent.toString());
            // Only events with a non-empty timestamp in milliseconds qualify. For example, a
            // timestamp of 1,000,000 is reset to new once the current time passes 1,030,000.
            if (!TextUtils.isEmpty(updateEvent.getEventTimeStamp())
                    && Long.parseLong(updateEvent.getEventTimeStamp()) + TimeUnit.SECONDS.toMillis(30L) < System
                    .currentTimeMillis()) {
                updateEvent.setEventState("new");
                Logger.debug(TAG, "EventDebugger - Update Event - processPendingEventsSync()");
                updateEvent.updateEvent(context);
            } else {
                // Events younger than 30 seconds, or without a timestamp, stay failed in storage
                // until a later sweep checks them again.
                Logger.debug(TAG, "EventDebugger - Duplicate event found Update Event - processPendingEventsSync()");
            }
        }
        Logger.debug(TAG, "EventDebugger - processPendingEventsSync() Ended for loop of update events");
    }

    public synchronized void shutdown() {
        // Clearing instance first means the next getInstance builds a new manager. JobQueue and
        // EventQueue also clear their own singletons in reset, so that new manager gets fresh
        // workers for them.
        instance = null;

        jobQueue.reset();
        eventQueue.reset();
        secondaryQueue.reset();
    }

    public synchronized void startWorkers() {
        // Each start does nothing if that worker already has a thread, so calling startWorkers
        // again does not spawn duplicate workers.
        jobQueue.start();
        eventQueue.start();
        secondaryQueue.start();
    }
}
