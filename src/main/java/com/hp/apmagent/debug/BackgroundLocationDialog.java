/*
 * Shows a bottom sheet explaining the background location permission, with one dismiss button. A
 * static flag lets callers avoid stacking a second copy. The flag is set once the view exists in
 * onViewCreated and cleared in onDismiss, so across all instances it reads true only between those
 * two calls.
 */
package com.hp.apmagent.debug;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hp.apmagent.R;

/**
 * Bottom sheet dialog to display Background Location permission description and
 * dismiss button.
 */
public class BackgroundLocationDialog extends com.google.android.material.bottomsheet.BottomSheetDialogFragment implements View.OnClickListener {

    // Tracks whether our Dialog is already being shown
    // If true, do not display again
    // Static so if this class instantiated a second time, variable will hold
    // its value
    private static boolean dialogShown = false;

    /**
     * Returns the flag shared by every instance, true from any instance's onViewCreated until its
     * onDismiss.
     */
    public static boolean isDialogShown() {
        return dialogShown;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.background_location_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set onClick Listener for our dismiss button
        view.findViewById(R.id.blc_dismiss).setOnClickListener(this);

        // set this to false since this is a persistent bottom sheet style dialog
        getDialog().setCanceledOnTouchOutside(false);

        // global flag set to keep from displaying multiple dialogs
        dialogShown = true;
    }

    @Override
    public void onClick(View view) {
        // Only the dismiss button registers this listener, so any click that arrives here closes
        // the sheet.
        dismiss();
    }

    @Override
    public void onDismiss (DialogInterface dialog) {
        super.onDismiss(dialog);
        // Cleared after the superclass handles the dismissal, so a new sheet can be shown once
        // this one is gone.
        dialogShown = false;
    }

}
