/*
 * A Button that takes its typeface from the first HPSimplified styled attribute, falling back to 1
 * when that attribute is unset, and looks the face up in TypefaceCache.
 */
package com.hp.apmagent.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.hp.apmagent.R;

public class HpButtonBold extends Button{

	public HpButtonBold(Context ctx) {
		// Without an AttributeSet no typeface is applied, so the Button default stays.
		super(ctx);
	}
	
	public HpButtonBold(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		applyTypeface(ctx, attrs);
	}
	
	public HpButtonBold(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
		applyTypeface(ctx, attrs);
	}
	
	private void applyTypeface(Context ctx, AttributeSet attrs)
	{
		TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.HPSimplified);
		int typeface = a.getInt(R.styleable.HPSimplified_hpTypeface, 1);
		a.recycle();
		
		this.setTypeface(TypefaceCache.getTypeface(ctx, typeface));
	}
}
