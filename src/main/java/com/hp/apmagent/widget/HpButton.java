/*
 * A Button that takes its typeface from the first HPSimplified styled attribute, falling back to 0
 * when that attribute is unset, and looks the face up in TypefaceCache.
 */
package com.hp.apmagent.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.hp.apmagent.R;

public class HpButton extends Button
{

	public HpButton(Context ctx)
    {
		// Without an AttributeSet no typeface is applied, so the Button default stays.
		super(ctx);
	}

	public HpButton(Context ctx, AttributeSet attrs)
    {
		super(ctx, attrs);
		applyTypeface(ctx, attrs);
	}

	public HpButton(Context ctx, AttributeSet attrs, int defStyle)
    {
		super(ctx, attrs, defStyle);
		applyTypeface(ctx, attrs);
	}

	private void applyTypeface(Context context, AttributeSet attrs)
    {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HPSimplified);
		int typeface = a.getInt(R.styleable.HPSimplified_hpTypeface, 0);
		a.recycle();

		this.setTypeface(TypefaceCache.getTypeface(context, typeface));
	}
}
