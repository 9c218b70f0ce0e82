/*
 * The host's part for JobIntentService work. From Android 8 the app's receivers queue their work
 * with JobIntentService.enqueueWork, which hands it to JobScheduler; Robolectric's JobScheduler
 * keeps only the job and drops the work intent. This shadow (a test class lists it in
 * @Config(shadows = QueuedWork.class)) also keeps each work intent with its service, and run()
 * then does what the platform would: it creates that service and hands it each intent in turn,
 * including work queued while it runs.
 */
package com.hp.apmagent.testing;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowJobScheduler;

@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class QueuedWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    private static final List<Object[]> queue = new ArrayList<Object[]>();

    @Implementation
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (queue) {
            queue.add(new Object[] {job.getService().getClassName(), work.getIntent()});
        }
        return super.enqueue(job, work);
    }

    @Resetter
    public static void reset() {
        synchronized (queue) {
            queue.clear();
        }
    }

    /** Runs the queued work on this thread, as the service's worker would, until none is left. */
    public static void run() throws Exception {
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        while (true) {
            Object[] work;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    return;
                }
                work = queue.remove(0);
            }
            Service service = Robolectric.buildService(
                    Class.forName((String) work[0]).asSubclass(Service.class)).create().get();
            onHandleWork.invoke(service, work[1]);
        }
    }
}
