/*
 * Robolectric's JobScheduler drops the work that JobIntentService.enqueueWork hands it, so the
 * app's queued services (GCMJobIntentService, LighthouseManagerJobIntentService) would never run
 * on O+. This shadow (a test's @Config(shadows = QueuedWork.class)) keeps each enqueued intent;
 * runAll() then runs each on the service its job names, as the platform's job would: a created
 * service handles the intent, then is destroyed. Work left from an earlier test's application is
 * dropped.
 */
package com.hp.apmagent.testing;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import java.lang.reflect.Method;
import java.util.ArrayDeque;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class QueuedWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    private static final ArrayDeque<Object[]> WORK = new ArrayDeque<Object[]>();
    private static Application owner;

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (WORK) {
            ownedByThisTest();
            WORK.add(new Object[] {job.getService().getClassName(), work.getIntent()});
        }
        return super.enqueue(job, work);
    }

    /** Runs the queued work, and the work it queues in turn, on the calling thread. */
    public static void runAll() throws Exception {
        Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        while (true) {
            Object[] next;
            synchronized (WORK) {
                ownedByThisTest();
                next = WORK.poll();
            }
            if (next == null) {
                return;
            }
            ServiceController<? extends JobIntentService> service = Robolectric.buildService(
                    Class.forName((String) next[0]).asSubclass(JobIntentService.class)).create();
            handle.invoke(service.get(), next[1]);
            service.destroy();
        }
    }

    private static void ownedByThisTest() {
        if (owner != RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication();
            WORK.clear();
        }
    }
}
