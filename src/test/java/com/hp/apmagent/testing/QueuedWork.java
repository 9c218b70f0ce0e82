/*
 * The host's part for JobIntentService work. From Android 8 the app's receivers queue their work
 * with JobIntentService.enqueueWork, which hands it to JobScheduler; Robolectric's JobScheduler
 * keeps only the job and drops the work intent. This shadow (a test class lists it in
 * @Config(shadows = QueuedWork.class)) also keeps each work intent with its service, and run()
 * then does what the platform would: it creates that service and hands it each intent in turn on
 * a worker thread, including work queued while it runs, after the main thread has delivered the
 * broadcasts that queue it. fireAlarm fires an alarm the app armed and runs the work it queued.
 */
package com.hp.apmagent.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAlarmManager;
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

    /** Runs the queued work, as the service's worker thread would, until none is left. */
    public static void run() throws Exception {
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Object[] work;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    return;
                }
                work = queue.remove(0);
            }
            Service service = Robolectric.buildService(
                    Class.forName((String) work[0]).asSubclass(Service.class)).create().get();
            AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
            Thread worker = new Thread(() -> {
                try {
                    onHandleWork.invoke(service, work[1]);
                } catch (Throwable e) {
                    failure.set(e);
                }
            });
            worker.start();
            worker.join();
            if (failure.get() != null) {
                throw new AssertionError("The work failed: " + work[1], failure.get());
            }
        }
    }

    /** The alarm the app armed whose intent has this action or names this receiver class, or null. */
    public static ShadowAlarmManager.ScheduledAlarm alarm(Context context, String actionOrReceiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (intent != null && (actionOrReceiver.equals(intent.getAction()) || intent.getComponent() != null
                    && actionOrReceiver.equals(intent.getComponent().getClassName()))) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires that alarm, then runs the work it queued. */
    public static void fireAlarm(Context context, String actionOrReceiver) throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(context, actionOrReceiver);
        if (alarm == null) {
            throw new AssertionError("No alarm armed for " + actionOrReceiver);
        }
        shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        run();
    }
}
