/*
 * The styleable attribute sets that HPLoader and the Hp* text views and buttons pass to
 * obtainStyledAttributes, built from the attributes declared in res/values/attrs.xml. Each array
 * holds R.attr ids in the order of its index constants; obtainStyledAttributes needs them in
 * ascending id order, which aapt gives by numbering attributes in the order of their names.
 */
package com.hp.apmagent.res;

import com.hp.apmagent.R;

public final class Styleable {

    /** HPLoader's attributes: default style, colours, sweep angles, speeds and stroke width. */
    public static final int[] HPCircularLoader = {
            R.attr.hpPStyle, R.attr.hpP_color, R.attr.hpP_colors, R.attr.hpP_max_sweep_angle,
            R.attr.hpP_min_sweep_angle, R.attr.hpP_rotation_speed, R.attr.hpP_stroke_width,
            R.attr.hpP_sweep_speed };
    public static final int HPCircularLoader_hpPStyle = 0;
    public static final int HPCircularLoader_hpP_color = 1;
    public static final int HPCircularLoader_hpP_colors = 2;
    public static final int HPCircularLoader_hpP_max_sweep_angle = 3;
    public static final int HPCircularLoader_hpP_min_sweep_angle = 4;
    public static final int HPCircularLoader_hpP_rotation_speed = 5;
    public static final int HPCircularLoader_hpP_stroke_width = 6;
    public static final int HPCircularLoader_hpP_sweep_speed = 7;

    /** The Hp* widgets' typeface, a value TypefaceCache understands (0 regular, 1 bold, 4 light...). */
    public static final int[] HPSimplified = { R.attr.hpTypeface };
    public static final int HPSimplified_hpTypeface = 0;

    private Styleable() {
    }
}
