/*
 * Robolectric's JobScheduler drops the work that JobIntentService.enqueueWork hands it, so the
 * app's queued services (GCMJobIntentService, LighthouseManagerJobIntentService) would never run
 * on O+. This shadow (a test's @Config(shadows = QueuedWork.class)) keeps each enqueued intent;
 * runAll() then runs each on the service its job names, as the platform's job would: a created
 * service handles the intent on a worker thread, then is destroyed. Work left from an earlier
 * test's application is dropped. fireAlarm fires an alarm the app armed and runs the work that its
 * broadcast queued.
 */
package com.hp.apmagent.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import java.lang.reflect.Method;
import java.util.ArrayDeque;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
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

    /** Runs the queued work, and the work it queues in turn, off the main thread as the platform does. */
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
            Throwable[] failure = new Throwable[1];
            Thread worker = new Thread(() -> {
                try {
                    handle.invoke(service.get(), next[1]);
                } catch (Throwable e) {
                    failure[0] = e;
                }
            });
            worker.start();
            worker.join();
            service.destroy();
            if (failure[0] != null) {
                throw new AssertionError("The work failed: " + next[1], failure[0]);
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

    /** Fires that alarm, delivers its broadcast and runs the work it queued. */
    public static void fireAlarm(Context context, String actionOrReceiver) throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(context, actionOrReceiver);
        if (alarm == null) {
            throw new AssertionError("No alarm armed for " + actionOrReceiver);
        }
        shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        runAll();
    }

    private static void ownedByThisTest() {
        if (owner != RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication();
            WORK.clear();
        }
    }
}
