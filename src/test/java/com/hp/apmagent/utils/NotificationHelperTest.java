package com.hp.apmagent.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.hp.apmagent.R;
import com.hp.apmagent.activity.AppsActivity;
import com.hp.apmagent.model.lpolicy.AppCatalogItem;
import com.hp.apmagent.testing.AppState;
import com.hp.lhagent.data.security.SecurePreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Notifications and the screens their taps open (J9). */
@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    private Application application;

    @Before
    public void setUp() throws Exception {
        application = AppState.restart();
    }

    /** The notification posted under id, and the activity its tap starts. */
    private Activity tap(int id, String title) throws Exception {
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(id);
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup().get();
    }

    @Test
    public void passwordAndEncryptionNoticesOpenTheSystemScreens() throws Exception {
        NotificationHelper.getInstance(application).showPasswordExpiredNotification();
        NotificationHelper.getInstance(application).showEncryptionNotification();

        Activity expired = tap(2, application.getString(R.string.notification_password_expired_title));
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(expired).getNextStartedActivity().getAction());
        Activity encryption = tap(9, application.getString(R.string.encryption_notification_title));
        assertEquals(DevicePolicyManager.ACTION_START_ENCRYPTION, shadowOf(encryption).getNextStartedActivity().getAction());
    }

    @Test
    public void unauthorizedDeviceIsResetAndItsNoticeSaysSo() throws Exception {
        SecurePreferences.getInstance(application).openEditor().putBoolean("is_enrolled", true).commit();
        LighthouseUtils.handleDeviceUnauthorized(application);

        assertFalse(LighthouseUtils.isEnrolled(application));
        Activity screen = tap(5, application.getString(R.string.unauthorized_device_title));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void appsReadyNoticeOpensTheAppListWithTheirStatus() throws Exception {
        AppCatalogItem app = new AppCatalogItem();
        app.mPackageName = "com.example.maps";
        app.mAppTitle = "Maps";
        app.insertOrUpdateSetting(application);
        NotificationHelper.getInstance(application).showAppsReadyNotification();

        Activity apps = tap(6, String.format(application.getString(
                R.string.new_apps_ready_to_install_notification_title_singular), 1));
        assertTrue(apps instanceof AppsActivity);
        ListView list = (ListView) ((ViewGroup) apps.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Maps\nNOT_INSTALLED", list.getAdapter().getItem(0));
    }
}
