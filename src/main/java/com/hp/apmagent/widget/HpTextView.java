/*
 * A TextView that takes its typeface from the first HPSimplified styled attribute, falling back to
 * 0 when that attribute is unset, and looks the face up in TypefaceCache.
 */
package com.hp.apmagent.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.hp.apmagent.R;

public class HpTextView extends TextView{

	/**
	 * Constructor for {@link HpTextView}
	 * @param ctx
	 */
	public HpTextView(Context ctx) {
		// No typeface is applied here, so views built in code keep the TextView default.
		super(ctx);
	}
	
	/**
	 * Constructor for {@link HpTextView}
	 * @param ctx
	 * @param attrs
	 */
	public HpTextView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		applyTypeface(ctx, attrs);
	}
	
	/**
	 * Constructor for {@link HpTextView}
	 * @param ctx
	 * @param attrs
	 * @param defStyle
	 */
	public HpTextView(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
		applyTypeface(ctx, attrs);
	}
	
	/**
	 * apply the typeface with the given attributes
	 * @param ctx
	 * @param attrs
	 */
	private void applyTypeface(Context ctx, AttributeSet attrs)
	{
		TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.HPSimplified);
		int typeface = a.getInt(R.styleable.HPSimplified_hpTypeface, 0);
		// The index is read before recycling, since the TypedArray must not be used afterwards.
		a.recycle();
		
		this.setTypeface(TypefaceCache.getTypeface(ctx, typeface));
	}
}
