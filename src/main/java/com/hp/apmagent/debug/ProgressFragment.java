/*
 * Inflates a layout holding an HPLoader and gives it an indeterminate ProgressDrawable, then
 * starts the animation right away. The drawable uses three colours and sweeps between 5 and 350
 * degrees with a fixed stroke width. Two dimension resources are logged beside that width for
 * comparison, but the drawable uses the literal value, not the resources.
 */
package com.hp.apmagent.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.fragment.app.Fragment;

import com.hp.apmagent.R;
import com.hp.apmagent.widget.HPLoader;
import com.hp.apmagent.widget.ProgressDrawable;
import com.hp.util.Logger;

/**
 * Class to embed the animated loader.
 */
public class ProgressFragment extends Fragment {

    // inflate the layout view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //inflate the layout
        View layout = inflater.inflate(R.layout.progress_fragment, container, false);
        HPLoader loader = (HPLoader) layout.findViewById(R.id.loader);
        Logger.log("ProgressFragment", "width: " + getResources().getDimension(R.dimen.progress_bar_square));
        Logger.log("ProgressFragment", "strokeWidth: " + getResources().getDimension(R.dimen.strokeWidth));
        Logger.log("ProgressFragment", "Stroke width: " + 4.5f);

        // The sweep eases in and out through AccelerateDecelerateInterpolator while the rotation
        // stays linear. The speeds 0.8 and 1.0 go straight to the builder.
        final ProgressDrawable indeterminateDrawable = new ProgressDrawable.ProgressDrawableBuilder(getActivity())
                .colors(new int[] {getResources().getColor(R.color.hp_blue), getResources().getColor(R.color.hpP_default_midColor),getResources().getColor(R.color.hpP_default_endColor)})
                .sweepSpeed(0.8f)
                .rotationSpeed(1.0f)
                .sweepAngleRange(5, 350)
                .sweepInterpolator(new AccelerateDecelerateInterpolator())
                .angleInterpolator(new LinearInterpolator())
                .strokeWidth(4.5f)
                .build();

        loader.setIndeterminateDrawable(indeterminateDrawable);
        // Started before the view is returned, so the loader is already animating when it first
        // appears.
        indeterminateDrawable.start();
        return layout;
    }

}
