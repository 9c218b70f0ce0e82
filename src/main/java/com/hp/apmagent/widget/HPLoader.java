/*
 * A ProgressBar whose indeterminate drawing is a ProgressDrawable configured from the
 * HPCircularLoader styled attributes. These are sweep speed, rotation speed, stroke width and a
 * minimum and maximum sweep angle, each falling back to a resource default. The drawable's colors
 * always come from three fixed color resources. The shorter constructors delegate down to the
 * three-argument one.
 */
package com.hp.apmagent.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.hp.apmagent.R;

public class HPLoader extends ProgressBar
{
	public HPLoader(Context context)
    {
		this(context, null);
	}

    public HPLoader(Context context, AttributeSet attrs)
    {
        // R.attr.hpPStyle is passed as the default style attribute, so the theme's value for it
        // supplies any attributes the layout leaves unset.
        this(context, attrs, R.attr.hpPStyle);
    }

    public HPLoader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Resources res = context.getResources();
        // Retrieve styled attributes
        TypedArray a =
                context.obtainStyledAttributes(attrs,
                        R.styleable.HPCircularLoader,
                        defStyle, 0);

        a.getColor(R.styleable.HPCircularLoader_hpP_color, res.getColor(R.color.hpP_default_color));
        float strokeWidth =
                a.getDimension(R.styleable.HPCircularLoader_hpP_stroke_width, res.getDimension(R.dimen.hpP_default_stroke_width));
        float sweepSpeed =
                a.getDimension(R.styleable.HPCircularLoader_hpP_sweep_speed, Float.parseFloat(res.getString(R.string.hpP_default_sweep_speed)));
        float rotationSpeed =
                a.getDimension(R.styleable.HPCircularLoader_hpP_rotation_speed, Float.parseFloat(res.getString(R.string.hpP_default_rotation_speed)));
        int colorsId = a.getResourceId(R.styleable.HPCircularLoader_hpP_colors, 0);
        int minSweep = a.getInteger(R.styleable.HPCircularLoader_hpP_min_sweep_angle, res.getInteger(R.integer.hpP_default_min_sweep_angle));
        int maxSweep = a.getInteger(R.styleable.HPCircularLoader_hpP_max_sweep_angle, res.getInteger(R.integer.hpP_default_max_sweep_angle));

        // Every attribute read must come before this recycle.
        a.recycle();

        if(colorsId != 0)
        {
            res.getIntArray(colorsId);
        }

        // Create the drawable
        ProgressDrawable.ProgressDrawableBuilder builder = new ProgressDrawable.ProgressDrawableBuilder(context)
                .sweepSpeed(sweepSpeed).rotationSpeed(rotationSpeed).strokeWidth(strokeWidth)
                .sweepAngleRange(minSweep, maxSweep);

        int[] highlightArray = new int[] { (getResources().getColor(R.color.hp_blue)),
                (getResources().getColor(R.color.hpP_default_midColor)),
                (getResources().getColor(R.color.hpP_default_endColor)) };

        builder.colors(highlightArray);

        setIndeterminateDrawable(builder.build());
    }
}
