/*
 * Serialises calls into EnrollmentManager on one background worker. Each public method wraps its
 * call in a Runnable, gives it a name and the caller's listener, and appends it to the queue. The
 * constructor points EnrollmentManager's results at a JobStatusDispatcher, so listeners added with
 * addListener receive them. The worker runs commands in order and skips any whose listener was
 * never registered. Command names also serve as identity, which initiateAntiTheftMode uses to
 * refuse a duplicate while one is pending.
 */
package com.hp.apmagent.jobs;

import android.content.Context;
import android.os.Process;

import com.hp.apmagent.model.AnalyticsData;
import com.hp.apmagent.model.Job;
import com.hp.apmagent.model.User;
import com.hp.util.Logger;

public class CommandQueue extends QueueWorker{
    public static final String TAG = CommandQueue.class.getSimpleName();

    /**
     * Equality and hash use name only, so two commands with the same name match whatever their
     * task or listener.
     */
    private static class QueuedCommand {
        public String name;
        public Runnable task;
        public JobStatusListener listener;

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
            QueuedCommand other = (QueuedCommand) obj;
            // Two null names count as equal.
            if(name == null){
                if(other.name != null){
                    return false;
                }
            }else if(!name.equals(other.name)){
                return false;
            }
            return true;
        }

        public int hashCode(){
            final int prime = 31;
            int result = 1;
            result = prime * result
                    + ((name == null) ? 0 : name.hashCode());
            return result;
        }

        @Override
        public String toString(){
            return name;
        }

    }

    private static CommandQueue instance;
    /**
     * Most commands run against this EnrollmentManager; initiateAntiTheftMode and unenrollDevice
     * fetch it again through getInstance when they run.
     */
    private EnrollmentManager client;
    protected final JobStatusDispatcher listeners;
    private CommandQueue(Context context){
        this.context = context.getApplicationContext();
        // The dispatcher has to exist before it is handed to EnrollmentManager, and start() comes
        // last, so the worker only ever sees a fully built queue.
        listeners = new JobStatusDispatcher(this.context);
        client = EnrollmentManager.getInstance(this.context);
        client.setListener(listeners);
        start();
    }

    public static synchronized CommandQueue getInstance(Context context){
        if(instance == null){
            instance = new CommandQueue(context);
        }
        return instance;
    }

    @Override
    public synchronized void reset(){
        // Dropping instance lets getInstance build a new queue, whose constructor calls start()
        // again.
        super.reset();
        instance = null;
    }

    public void addListener(JobStatusListener listener){
        listeners.addListener(listener);
    }

    public void registerDevice(JobStatusListener listener, final com.google.android.gms.common.api.GoogleApiClient apiClient, final AnalyticsData analyticsData){
        // The arguments are captured by the anonymous Runnable and used when the worker reaches
        // it, not at call time.
        enqueue("registerDevice", listener, new Runnable(){
            public void run(){
                client.registerDevice(apiClient, analyticsData);
            }
        });
    }

    public void signIn(JobStatusListener listener, final User user){
        enqueue("signIn", listener, new Runnable(){
            public void run(){
                client.negotiateApi(user);
            }
        });
    }

    public void putJobResponse(
            JobStatusListener listener,
            final String jobType,
            final String status,
            final String response,
            final Job job){
        enqueue("putJobResponse", listener, new Runnable(){
            public void run(){
                client.updateJobsState(jobType, status, response, job);
            }
        });
    }

    public void doProvisioning(JobStatusListener listener, final boolean fromEnrollment){
        enqueue("doProvisioning", listener, new Runnable(){
            public void run(){
                client.provision(fromEnrollment);
            }
        });
    }

    protected synchronized void enqueue(String name, JobStatusListener listener, Runnable task){
        Logger.debug(TAG, "put() : " + name + "()");
        try {
            QueuedCommand command = new QueuedCommand();
            command.listener = listener;
            command.task = task;
            command.name = name;
            // Tail insertion keeps commands in FIFO order; an IllegalStateException from the queue
            // reaches the caller as an Error.
            queue.addLast(command);
        }
        catch (IllegalStateException ex){
            throw new Error(ex);
        }
    }


    /**
     * Matches any pending command with this exact name, because QueuedCommand equality ignores
     * task and listener.
     */
    protected synchronized boolean isQueued(String name){
        QueuedCommand command = new QueuedCommand();
        command.name = name;
        return queue.contains(command);
    }


    public void getUserRegion(JobStatusListener listener, final User user) {
        enqueue("GetUserRegion", listener, new Runnable(){
            public void run(){
                client.fetchUserRegion(user);
            }
        });
    }

    @Override
    public void run(){
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        QueuedCommand command;
        while(running){
            try {
                command = (QueuedCommand) queue.take();
            }
            catch (InterruptedException ex){
                // re-throwing would cause termination
                continue;
            }
            // A command with a null listener always runs. Any other command whose listener is not
            // in the dispatcher is dropped without running and without any callback.
            if((command.listener != null) && !hasListener(command.listener)){
                continue;
            }
            // Runs on the worker thread; an unchecked exception here is not caught and leaves
            // run().
            command.task.run();
        }
    }

    protected boolean hasListener(JobStatusListener listener){
        return listeners.hasListener(listener);
    }

    public void getJobs(JobStatusListener listener) {
        enqueue("getJobs", listener, new Runnable(){
            @Override
            public void run() {
                client.fetchJobs();
            }
        });
    }

    public void initiateAntiTheftMode() {
        // Only commands still in the queue count here; the null listener below lets this command
        // skip the hasListener check.
        if (false == isQueued("initiateAntiTheftMode")) {
            Logger.debug(TAG, "Inside initiateAntiTheftMode");
            enqueue("initiateAntiTheftMode", null, new Runnable() {
                public void run() {
                    EnrollmentManager.getInstance(context).initiateAntiTheftMode();
                }
            });
        } else {
            Logger.debug(TAG, "initiateAntiTheftMode, Already in process.");
        }
    }

    public void unenrollDevice(JobStatusListener listener) {
        Logger.debug(TAG, "Inside unenrollDevice");
        enqueue("unenrollDevice", listener, new Runnable(){
            public void run(){
                EnrollmentManager.getInstance(context).unregisterDevice();
            }
        });
    }
}
