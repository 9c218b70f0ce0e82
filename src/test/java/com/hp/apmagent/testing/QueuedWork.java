/*
 * The host's part of JobIntentService on Android 8 and later. Robolectric's JobScheduler keeps the
 * job but drops the work item, so nothing would run it. This shadow (a test class names it in
 * @Config(shadows = QueuedWork.class)) keeps each enqueued item, and run() hands the items in turn
 * to the named service's onHandleWork on a worker thread, as the system's job does, then runs what
 * that work posted to the main thread.
 */
package com.hp.apmagent.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class QueuedWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    private static final List<Object[]> queued = new ArrayList<Object[]>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (queued) {
            queued.add(new Object[] {job.getService().getClassName(), work.getIntent()});
        }
        return super.enqueue(job, work);
    }

    /** Runs the queued work, and the work that it queues, until none is left; returns how many ran. */
    @SuppressWarnings("unchecked")
    public static int run() throws Exception {
        int ran = 0;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Object[] next;
            synchronized (queued) {
                if (queued.isEmpty()) {
                    return ran;
                }
                next = queued.remove(0);
            }
            Class<? extends Service> type = (Class<? extends Service>) Class.forName((String) next[0]);
            ServiceController<? extends Service> service = Robolectric.buildService(type).create();
            Method handle = type.getDeclaredMethod("onHandleWork", Intent.class);
            handle.setAccessible(true);
            AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
            Thread worker = new Thread(() -> {
                try {
                    handle.invoke(service.get(), (Intent) next[1]);
                } catch (Throwable e) {
                    failure.set(e);
                }
            });
            worker.start();
            worker.join();
            service.destroy();
            if (failure.get() != null) {
                throw new AssertionError("The work failed: " + next[1], failure.get());
            }
            ran++;
        }
    }

    /** Drops what an earlier test left queued. */
    public static void clear() {
        synchronized (queued) {
            queued.clear();
        }
    }
}
