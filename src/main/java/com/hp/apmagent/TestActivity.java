/*
 * Shows one indeterminate loader view driven by a custom progress drawable built from three
 * colours. FLAG_SECURE keeps the window out of screenshots and non-secure displays.
 */
package com.hp.apmagent;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.hp.apmagent.widget.HPLoader;
import com.hp.apmagent.widget.ProgressDrawable;

public class TestActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView, so the window is already secure when its first frame is
        // drawn.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_test);

        HPLoader loader = findViewById(R.id.loader);
        // The builder bounds the sweep between 5 and 350 and sets the sweep speed to 0.8 and the
        // rotation speed to 1. The sweep eases in and out while the rotation runs at a linear
        // pace, with a stroke width of 25.
        ProgressDrawable progressDrawable = new ProgressDrawable.ProgressDrawableBuilder(this)
                .colors(new int[]{getResources().getColor(R.color.hp_blue),
                        getResources().getColor(R.color.hpP_default_midColor),
                        getResources().getColor(R.color.hpP_default_endColor)})
                .sweepSpeed(0.8f)
                .rotationSpeed(1f)
                .sweepAngleRange(5,350)
                .sweepInterpolator(new AccelerateDecelerateInterpolator())
                .angleInterpolator(new LinearInterpolator())
                .strokeWidth(25f).build();
        loader.setIndeterminateDrawable(progressDrawable);
        // The drawable is attached to the view first and then started, since it does not animate
        // until start is called.
        progressDrawable.start();
    }
}
