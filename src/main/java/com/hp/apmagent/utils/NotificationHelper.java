/*
 * Posts and cancels the agent's status-bar notifications through one NotificationManagerCompat
 * bound to the application context. Each show method builds an intent for the screen the user
 * should open and wraps it in a PendingIntent whose request code equals the notification ID. It
 * posts under that fixed ID, so calling it again replaces the earlier notification instead of
 * adding one. The fixed IDs are 1, 2, 5, 6, 7, 8 and 9; showNotification and the cancel methods
 * take any ID from the caller.
 */
package com.hp.apmagent.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.hp.apmagent.R;
import com.hp.apmagent.activity.AgentDeviceUnlockInstructionsActivity;
import com.hp.apmagent.activity.AppCatalogActivity;
import com.hp.apmagent.activity.AppsActivity;
import com.hp.apmagent.activity.ChangePasswordActivity;
import com.hp.apmagent.model.lpolicy.AppCatalogItem;

/**
 * To provide notifications required by different messages.
 */
public class NotificationHelper {
    /**
     * getInstance always passes an application context here, so the static singleton does not hold
     * on to an activity.
     */
    private final Context context;

    private final NotificationManagerCompat notificationManager;

    private static NotificationHelper instance;

    /** The one channel every notice is posted in; from API 26 a notice without one is not shown. */
    public static final String CHANNEL_ID = "agent";

    NotificationHelper(Context context) {
        this.context = context;
        notificationManager = NotificationManagerCompat.from(context);
        notificationManager.createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL_ID,
                NotificationManagerCompat.IMPORTANCE_DEFAULT).setName(context.getString(R.string.notification_channel_name)).build());
    }

    /**
     * This method can be used to get instance of NotificationHelper
     */
    public synchronized static NotificationHelper getInstance(Context context) {
        // Only the first call's context creates the instance; later contexts are ignored.
        // Synchronization keeps two threads from each creating one.
        Context appContext = context.getApplicationContext();
        if (instance == null) {
            instance = new NotificationHelper(appContext);
        }
        return instance;
    }

    /**
     * Shows the password expiring notification.
     */
    public void showPasswordExpiringNotification(){
        // false marks the expiring case; showPasswordExpiredNotification passes true and posts
        // under ID 2, so both notices can be shown at once.
        Intent intent = ChangePasswordActivity.createIntent(context, false);

        // FLAG_UPDATE_CURRENT keeps one PendingIntent per request code and replaces its extras
        // with those of the new intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String content = context.getString(R.string.notification_password_expiring_content);
        String title = context.getString(R.string.notification_password_expiring_title);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID).setContentTitle(title)
                .setContentText(content).setContentIntent(pendingIntent).setColor(context.getResources().getColor(R.color.hp_blue))
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSmallIcon(R.drawable.notification);

        notificationManager.notify(1, builder.build());
    }

    public void cancelNotification(int notification){
        notificationManager.cancel(notification);
    }

    /**
     * Caller-chosen IDs share the space with the fixed ones, so an ID of 1, 2 or 5 to 9 replaces
     * or clears one of those notices; this notification has no content intent.
     */
    public void showNotification(int notification, String title, String msg){

        //cancelling existing notification with the same id if present
        cancelNotification(notification);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID).setContentTitle(title)
                .setContentText(msg)

                .setOngoing(true)
                .setSmallIcon(R.drawable.notification).setColor(context.getResources().getColor(R.color.hp_blue)).setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setColor(context.getResources().getColor(R.color.hp_blue));
        notificationManager.notify(notification, builder.build());

    }

    /**
     * Cancels each ID in order; an empty array does nothing.
     */
    public void cancelNotifications(int[] notifications) {
        for (int index = 0; index < notifications.length; index++) {
            cancelNotification(notifications[index]);
        }
    }

    /**
     * Shows the password expired notification.
     */
    public void showPasswordExpiredNotification(){
        Intent intent = ChangePasswordActivity.createIntent(context, true);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String content = context.getString(R.string.notification_password_expired_content);
        String title = context.getString(R.string.notification_password_expired_title);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID).setContentTitle(title)
                .setContentText(content).setContentIntent(pendingIntent).setColor(context.getResources().getColor(R.color.hp_blue))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.notification);

        notificationManager.notify(2, builder.build());
    }

    public void cancelAll(){
        // Removes every notification this app has posted, including ones not posted through this
        // class.
        notificationManager.cancelAll(); // clearing all notifications, if any
    }

    public void showUnauthorizedNotification(){

        Intent intent = ChangePasswordActivity.createUnauthorizedIntent(context);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 5, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = context.getString(R.string.unauthorized_device_title);

        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID).setContentTitle(title)
                .setContentIntent(pendingIntent).setColor(context.getResources().getColor(R.color.hp_blue))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.notification).build();

        // FLAG_AUTO_CANCEL is set on the built notification so that it is removed when tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL ;

        notificationManager.notify(5, notification);
    }
    public void showAppsReadyNotification() {
        Intent intent ;
        int mandatoryAppsReadyToInstall ;
        // With optional apps enabled the notice counts only mandatory apps and opens the catalog;
        // otherwise it counts all ready apps and opens the apps screen.
        if(true == LighthouseUtils.isOptionalAppsEnabled(context)) {
            intent = AppCatalogActivity.createIntent(context);
            mandatoryAppsReadyToInstall = AppCatalogItem.getNoOfMandatoryAppsReadyToInstall(context);
        }
        else {
            intent = AppsActivity.createIntent(context);
            mandatoryAppsReadyToInstall = AppCatalogItem.getNoOfAppsReadyToInstall(context);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 6, intent, PendingIntent.FLAG_UPDATE_CURRENT);


        // A count of zero or less clears any existing ID 6 notice instead of showing one, so
        // calling this also hides the notice once nothing is pending.
        if (mandatoryAppsReadyToInstall <= 0) {
            notificationManager.cancel(6);
        } else {
            // The count is formatted into the title: 1 selects the singular string, while 3
            // selects the plural string with 3 inserted.
            String title = mandatoryAppsReadyToInstall == 1 ? context.getString(R.string.new_apps_ready_to_install_notification_title_singular, mandatoryAppsReadyToInstall) : context.getString(R.string.new_apps_ready_to_install_notification_title, mandatoryAppsReadyToInstall);
            String subText = context.getString(R.string.new_apps_ready_to_install_notification_subtext);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID).setContentTitle(title)
                    .setContentText(subText).setColor(context.getResources().getColor(R.color.hp_blue))
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setSubText(subText)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.notification);

            notificationManager.notify(6, builder.build());
        }
    }

    public void showDeviceLockedNotification() {
        String title = context.getResources().getString(R.string.device_locked_title);
        String message = context.getResources().getString(R.string.device_locked_message);

        Intent intent = new Intent(context, AgentDeviceUnlockInstructionsActivity.class);
        // CLEAR_TASK together with NEW_TASK opens the unlock instructions in a fresh task,
        // discarding whatever the app's task held.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent
                .getActivity(context, 7, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.notification).setColor(context.getResources().getColor(R.color.hp_blue)).setContentTitle(title).setContentText(message).setLights(context.getResources().getColor(android.R.color.white), 250, 500).setVisibility(Notification.VISIBILITY_PUBLIC).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_LOW).setContentIntent(pendingIntent);
        notificationManager.notify(7, builder.build());
    }

    /**
     * Reuses the password-expiring texts but opens the unlock instructions and posts under ID 8,
     * so it can coexist with the ID 1 expiring notice.
     */
    public void showPasswordExpiringUnlockNotification() {
        Intent intent = new Intent(context, AgentDeviceUnlockInstructionsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 8, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String content = context.getString(R.string.notification_password_expiring_content);
        String title = context.getString(R.string.notification_password_expiring_title);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID).setContentTitle(title)
                .setContentText(content).setContentIntent(pendingIntent).setColor(context.getResources().getColor(R.color.hp_blue))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(true)
                .setSmallIcon(R.drawable.notification);

        notificationManager.notify(8, builder.build());
    }

    public void showEncryptionNotification() {

        Intent intent = new Intent(context, ChangePasswordActivity.class);
        // The action string is the only thing that sets this intent apart from a plain
        // ChangePasswordActivity launch; setFlags replaces all flags with NEW_TASK.
        intent.setAction("launchEncryptionActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 9, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String msg = context.getString(R.string.encryption_notification_message);
        String title = context.getString(R.string.encryption_notification_title);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID).setContentText(msg).setContentTitle(title)
                .setColor(context.getResources().getColor(R.color.hp_blue)).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setPriority(NotificationCompat.PRIORITY_HIGH).setContentIntent(pendingIntent).setAutoCancel(true)
                .setSmallIcon(R.drawable.notification);
        notificationManager.notify(9, builder.build());

    }
}
