/*
 * Turns an integer typeface attribute value into a Typeface, creating it on first request and
 * serving the same instance afterwards from one static cache. Values 0, 1 and 4 load bundled asset
 * fonts, while 2, 3 and 5 style the system sans-serif font.
 */
package com.hp.apmagent.widget;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.SparseArray;

/**
 * Caches typefaces by their attribute value so each one is created only once.
 */
public class TypefaceCache {
	
	/**
	 * Keyed by attribute value; 5 is only the starting capacity.
	 */
	private static final SparseArray<Typeface> cache = new SparseArray<Typeface>(5);
	
	public static Typeface getTypeface(Context context, int typeface) {
		Typeface result = cache.get(typeface);
		if (result == null) {
			result = loadTypeface(context, typeface);
			// Unknown values throw before reaching here, so nothing is cached for them.
			cache.put(typeface, result);
		}
		return result;
	}
	
	private static Typeface loadTypeface(Context context, int typeface) {
		switch (typeface) {
			// Fonts bundled in the assets.
			case 0: 
				return Typeface.createFromAsset(context.getAssets(), "fonts/HPSimplified_Rg.ttf");
			case 1: 
				return Typeface.createFromAsset(context.getAssets(), "fonts/HPSimplified_Bd.ttf");
			case 4: 
				return Typeface.createFromAsset(context.getAssets(), "fonts/HPSimplified_Lt.ttf");
				
			// System sans-serif font in different styles.
			case 2: 
				return Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
			case 3: 
				return Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
			case 5: 
				return Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC);
	
			default: 
				throw new IllegalArgumentException("Unknown `typeface` attribute value " + typeface);
		}
	}
}
