/*
 * The lock overlay (J23): while the admin's lock stands, screen-on shows the overlay, a swipe takes
 * it away, and user-present stops it and opens the unlock instructions; a device no admin locked
 * shows nothing, on the wakeful manager service too, whose foreground notice has a channel.
 */
package com.hp.apmagent.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.hp.apmagent.LighthouseApplication;
import com.hp.apmagent.R;
import com.hp.apmagent.activity.AgentDeviceUnlockInstructionsActivity;
import com.hp.apmagent.testing.AppState;
import com.hp.apmagent.testing.QueuedWork;
import com.hp.lhagent.data.security.SecurePreferences;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Each test starts from AppState.restart(), so the app begins as newly started, with no singletons
 * left from an earlier test. broadcast() sends a system intent, idles the main looper so the
 * registered receivers run, and then runs the work those receivers queued. lockedByAdmin() sets or
 * clears the admin lock flag and registers the receiver the same way the lock command does.
 * overlays() reads the windows added through the shadow window manager. Swipes and taps are
 * replayed with touch() on the overlay's message view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class LockOverlayServiceTest {

    private Application application;

    @Before
    public void setUp() throws Exception {
        // restart both clears the previous application's state and runs onCreate again.
        application = AppState.restart();
    }

    /** Sends a system broadcast and runs the work the app's receivers queue for it. */
    private void broadcast(String action) throws Exception {
        // Idling the looper and then running QueuedWork must happen in that order: the receivers
        // run first and only then queue the work.
        application.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        QueuedWork.runAll();
    }

    /** Locks the device as the lock command leaves it: the flag set and the receiver registered. */
    private void lockedByAdmin(boolean locked) {
        // commit() writes synchronously, so the flag is stored before the receiver is registered.
        SecurePreferences.getInstance(application).openEditor().putBoolean("locked_by_admin", locked).commit();
        LighthouseApplication.registerUserPresentReceiver(application);
    }

    private List<View> overlays() {
        // Every view the app added to the window manager counts, so an empty list means no overlay
        // is shown.
        return ((ShadowWindowManagerImpl) Shadow.extract(application.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Each event has its down time equal to its event time and a fixed y of 10, so only x
        // changes between the steps of a swipe.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
    }

    @Test
    public void screenOnShowsTheOverlayThatASwipeRemovesAndUserPresentOpensTheInstructions() throws Exception {
        lockedByAdmin(true);

        broadcast(Intent.ACTION_SCREEN_ON);

        // Under the admin lock, screen-on starts the overlay service and posts the notification
        // with id 7.
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(LockOverlayService.class.getName(), started.getComponent().getClassName());
        assertNotNull(shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(7));
        // The service is built from the intent that was actually started; create and startCommand
        // add the overlay window.
        ServiceController<LockOverlayService> overlay =
                Robolectric.buildService(LockOverlayService.class, started).create().startCommand(0, 1);
        assertEquals(1, overlays().size());
        // From Android 8 only this window type of an app's takes touches; the system makes the
        // others untouchable.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) overlays().get(0).getLayoutParams()).type);
        // The lock message sits inside the one overlay window.
        View message = overlays().get(0).findViewById(R.id.lock_notification_message);
        assertEquals(application.getString(R.string.device_locked_message),
                ((TextView) message.findViewById(R.id.admin_lock_message)).getText().toString());

        // x moves from 10 to 400 to 800, which makes a horizontal swipe across the message view.
        touch(message, MotionEvent.ACTION_DOWN, 10);
        touch(message, MotionEvent.ACTION_MOVE, 400);
        touch(message, MotionEvent.ACTION_UP, 800);
        // Advancing the clock by two seconds runs the callbacks the swipe posted, after which the
        // service has stopped itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(overlay.get()).isStoppedBySelf());
        // Destroying the service removes its window.
        overlay.destroy();
        assertTrue(overlays().isEmpty());

        broadcast(Intent.ACTION_USER_PRESENT);

        // User-present stops the overlay service and opens the unlock instructions.
        assertEquals(LockOverlayService.class.getName(),
                shadowOf(application).getNextStoppedService().getComponent().getClassName());
        assertEquals(AgentDeviceUnlockInstructionsActivity.class.getName(),
                shadowOf(application).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTapOnTheOverlayMessageReachesItAndLeavesItShown() throws Exception {
        // Built without any intent; creating and starting the service still shows the overlay.
        ServiceController<LockOverlayService> overlay =
                Robolectric.buildService(LockOverlayService.class).create().startCommand(0, 1);
        View message = overlays().get(0).findViewById(R.id.lock_notification_message);

        touch(message, MotionEvent.ACTION_DOWN, 10);
        // A down event with no movement leaves the message pressed.
        assertTrue(message.isPressed());
        touch(message, MotionEvent.ACTION_UP, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(message.isPressed());
        // A tap ends the pressed state but, unlike a swipe, does not stop the service.
        assertFalse(shadowOf(overlay.get()).isStoppedBySelf());
        overlay.destroy();
    }

    @Test
    public void aDeviceNoAdminEverLockedShowsNothingOnScreenOn() throws Exception {
        // No admin lock was ever stored; the screen-on receiver listens all the same.
        LighthouseApplication.registerUserPresentReceiver(application);
        broadcast(Intent.ACTION_SCREEN_ON);
        // Without the stored lock flag, screen-on starts no service.
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void wakefulManagerServiceHasAForegroundChannelAndShowsNothingOnScreenOnWithoutALock() throws Exception {
        // Only create() runs, so the foreground notice and its channel are both set up in
        // onCreate.
        ServiceController<LighthouseManagerService> service = Robolectric.buildService(LighthouseManagerService.class).create();
        String channel = shadowOf(service.get()).getLastForegroundNotification().getChannelId();
        assertNotNull(channel);
        assertNotNull(((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(channel));
        // The screen-on request is handed straight to the service, skipping any broadcast.
        service.get().completeRequest(new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void withoutTheAdminLockNothingShowsAndUserPresentDropsTheReceiver() throws Exception {
        // The lock flag is stored as false while the receiver is still registered.
        lockedByAdmin(false);

        broadcast(Intent.ACTION_SCREEN_ON);
        broadcast(Intent.ACTION_USER_PRESENT);

        assertNull(shadowOf(application).getNextStartedService());
        assertNull(shadowOf(application).getNextStartedActivity());
        // User-present without a lock also unregisters the receiver, so no further user-present
        // broadcast reaches it.
        assertFalse(shadowOf(application).hasReceiverForIntent(new Intent(Intent.ACTION_USER_PRESENT)));
    }
}
