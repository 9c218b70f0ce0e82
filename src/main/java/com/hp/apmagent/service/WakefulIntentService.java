/*
 * A base for intent services whose work must finish while the CPU is awake. Callers start work
 * through processRequest or the launch helpers, which take one count on a shared,
 * reference-counted partial wake lock before starting the service. Each queued intent then runs
 * completeRequest on the worker thread and gives its count back afterwards. From Android O the
 * service is started in the foreground and puts up a notification in onCreate.
 */
package com.hp.apmagent.service;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.hp.apmagent.utils.NotificationHelper;
import com.hp.util.Logger;

/**
 * Base class for implementing an IntentService that also manages a WakeLock.
 */
public abstract class WakefulIntentService extends IntentService {
  private final static String TAG = WakefulIntentService.class.getSimpleName();
  private final static int ONGOING_NOTIFICATION = 86587112;

  /**
   * Constructor given a name
   */
  public WakefulIntentService(String name) {
    super(name);
    // If the process dies while an intent is being handled, the system delivers that intent again.
    setIntentRedelivery(true);
  }

  // Reference counted wake lock shared by all requests
  private volatile static PowerManager.WakeLock wakeLock = null;

  /**
   * Created lazily under the class lock and shared by every subclass. With reference counting,
   * each acquire needs its own release before the lock is freed.
   */
  private synchronized static PowerManager.WakeLock acquireWakeLock(Context ctx) {
    if (wakeLock == null) {
      PowerManager manager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
      wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
      wakeLock.setReferenceCounted(true);
    }
    return wakeLock;
  }

  /**
   * Launch the service and continue with the work in the completeRequest method.
   */
  public static void processRequest(Context context, Intent intent) {
    Logger.debug(TAG, "Into processRequest() method");
    // The count is taken before the service starts, so the CPU stays awake between the caller
    // returning and the worker thread picking up the intent.
    acquireWakeLock(context.getApplicationContext()).acquire();

    // From Android O a background start must use startForegroundService, and onCreate then calls
    // startForeground.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      context.startForegroundService(intent);
    else
      context.startService(intent);

  }

  /**
   * Launch the service with an action.
   */
  public static void launchAction(Context context, Class<?> serviceClass, String action) {
    final Intent launchIntent = new Intent(context, serviceClass);
    launchIntent.setAction(action);
    processRequest(context, launchIntent);
  }

  protected abstract void completeRequest(Intent intent);

  /**
   * Launch the service with an action and the given intent as extra.
   */
  public static void launchActionWithExtra(Context context, Class<?> serviceClass, String action, Intent intent) {
    final Intent launchIntent = new Intent(context, serviceClass);
    launchIntent.putExtra(Intent.EXTRA_INTENT, intent);
    launchIntent.setAction(action);
    processRequest(context, launchIntent);
  }

  @Override public void onCreate() {
    super.onCreate();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The notification id is a fixed constant, and the notification is an empty one in the
      // agent's channel, which NotificationHelper creates.
      NotificationHelper.getInstance(this);
      startForeground(ONGOING_NOTIFICATION, new Notification.Builder(this, NotificationHelper.CHANNEL_ID).build());
    }
  }

  @Override final protected void onHandleIntent(Intent intent) {
    PowerManager.WakeLock wl = null;
    try {
      completeRequest(intent);
    } finally {
      // Runs even if completeRequest throws. Example: two processRequest calls raise the count to
      // 2, and each handled intent releases one, bringing it back to 0.
      wl = acquireWakeLock(getApplicationContext());
      if (wl.isHeld())
        wl.release();
    }
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    PowerManager.WakeLock localWakeLock = acquireWakeLock(getApplicationContext());
    boolean redelivery = (flags & START_FLAG_REDELIVERY) != 0;
    // A count is also taken when none is held, such as a system restart without processRequest, or
    // on redelivery after the process died and lost its lock.
    if (!localWakeLock.isHeld() || redelivery) {
      localWakeLock.acquire();
    }
    super.onStartCommand(intent, flags, startId);
    // Overrides the value from super so that unfinished intents are always redelivered.
    return (START_REDELIVER_INTENT);
  }

}
