/*
 * The start (README "Start"): runs the app the way a launcher starts it, with Robolectric as the
 * host. Robolectric creates the manifest's Application (LighthouseApplication); this class does
 * the rest of the host's part: it starts the manifest's launcher activity, runs the work that
 * activity queues (the main looper, its background tasks), starts each activity the app starts
 * in turn, and prints which activity is showing and the text on its screen. The app's server
 * setting gets -Dserver.url when given, else the URL of a stand-in server this class starts.
 */
package com.hp.apmagent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hp.apmagent.testing.StandInServer;
import com.hp.apmagent.utils.LighthouseUtils;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        String serverUrl = System.getProperty("server.url");
        StandInServer server = serverUrl == null ? new StandInServer() : null;
        try {
            Context context = RuntimeEnvironment.getApplication();
            LighthouseUtils.setServerUrl(context, server != null ? server.baseUrl() : serverUrl);
            System.out.println("Server: " + LighthouseUtils.getServerUrl(context));

            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            while (intent != null) {
                Activity activity = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                        .setup().get();
                runQueuedWork();
                System.out.println("Showing: " + activity.getClass().getSimpleName());
                printText(activity.getWindow().getDecorView());
                boolean working;
                do {
                    working = isWorking();
                    runQueuedWork();
                } while ((intent = shadowOf(activity).getNextStartedActivity()) == null && working);
            }
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    /** The main looper's due work, with time moving on for layout and animation frames. */
    private static void runQueuedWork() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** True while a background task (AsyncTask) runs or waits. */
    private static boolean isWorking() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }

    private static void printText(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
