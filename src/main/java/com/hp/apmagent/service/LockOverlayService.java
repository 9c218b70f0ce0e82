/*
 * A started service that puts a non-focusable overlay window, shown over the lock screen, at the
 * top of the display to say the device was locked remotely. onStartCommand inflates the layout and
 * fills in the message. A swipe on the message removes it and stops the service, and onDestroy
 * then takes the overlay window away. Callers in LighthouseManagerService stop the service before
 * starting it, so each start rebuilds a single overlay.
 */
package com.hp.apmagent.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.apmagent.R;
import com.hp.apmagent.utils.SwipeDismissTouchListener;
import com.hp.util.Logger;

/**
 * This service creates an overlay to inform the user that the device has
 * been locked remotely.
 */
public class LockOverlayService extends Service
{
    private static final String TAG = LockOverlayService.class.getName();

    private WindowManager windowManager;
    private View overlayView;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported, so the service is reached only through startService.
        return null;
    }

    @Override
    public void onDestroy()
    {
        Logger.debug(TAG, "in OnDestroy");
        try
        {
            if(windowManager != null && overlayView != null)
            {
                // Removes the window synchronously, so the overlay is gone before the service
                // finishes destroying.
                windowManager.removeViewImmediate(overlayView);
            }
        }
        catch(IllegalArgumentException e)
        {
            // An IllegalArgumentException means the view is not attached to the window manager. It
            // is logged and destruction continues.
            Logger.warn(TAG, e.getMessage());
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Logger.debug(TAG, "onStartCommand");
        // A fresh view is inflated on every start, with no parent, because it is added as its own
        // window below.
        overlayView = ((LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.lh_agent_display_notification, null);

        String lockMessage = getResources().getString(R.string.device_locked_message);
        // If the string resource is empty, the layout's own label text is kept.
        if(!TextUtils.isEmpty(lockMessage))
        {
            TextView lockLabel = (TextView) overlayView.findViewById(R.id.admin_lock_message);
            lockLabel.setText(lockMessage);
        }

        final RelativeLayout lockParentLayout = (RelativeLayout) overlayView.findViewById(R.id.lock_parent_layout);
        final RelativeLayout lockMessageLayout = (RelativeLayout) overlayView.findViewById(R.id.lock_notification_message);
        lockMessageLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Logger.debug(TAG, "received touch event");
            }
        });
        lockMessageLayout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                Logger.debug(TAG, "got touch event: " + motionEvent.getActionMasked());
                // Returns false so the touch event is not consumed
                return false;
            }
        });

        // Swipe-to-dismiss with a null token; canDismiss returns true, so the message can always
        // be swiped away.
        lockMessageLayout.setOnTouchListener(new SwipeDismissTouchListener(lockMessageLayout,
            null, new SwipeDismissTouchListener.DismissCallback()
        {
            @Override
            public boolean canDismiss(Object token)
            {
                return true;
            }

            @Override
            public void onDismiss(View view, Object token)
            {
                lockParentLayout.removeView(lockMessageLayout);
                // stopSelf triggers onDestroy, which removes the now-empty overlay window.
                stopSelf();
            }
        }));

        windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);

        // Wrap-content size with zero x and y offsets, placed by the top-center gravity below. From
        // Android O the type is the app overlay, the one there whose touches arrive. The flags
        // keep the window from taking focus, report touches outside it and show it over the lock
        // screen.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            0, 0,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
            PixelFormat.RGBA_8888);

        params.gravity = Gravity.TOP | Gravity.CENTER;

        windowManager.addView(overlayView, params);

        // START_STICKY makes the system restart a killed service and call onStartCommand again,
        // which rebuilds the overlay.
        return Service.START_STICKY;
    }
}
