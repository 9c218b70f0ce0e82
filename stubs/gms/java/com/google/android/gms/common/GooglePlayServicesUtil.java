/*
 * Stand-in for the Play-services GooglePlayServicesUtil (no device here has Play services). The
 * services it reports on are this stand-in's own, and its location part hands on to the platform's
 * LocationManager: they are available (SUCCESS) when the platform offers that service, and missing
 * otherwise, which the error dialog tells the user.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return context.getSystemService(Context.LOCATION_SERVICE) != null
                ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }

    /** A missing service is one the user is told of, as Play services does. */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING;
    }

    /**
     * A dialog telling the user the services are missing; its button cancels it. requestCode is
     * unused: nothing here can be installed or enabled for a result.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode,
                                        DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage("Location services (error " + errorCode + ") are not available on this device.")
                .setOnCancelListener(cancelListener)
                .create();
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.cancel();
                    }
                });
        return dialog;
    }
}
