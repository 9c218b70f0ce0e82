/*
 * Holds a gold list parsed from JSON by Gson: a mode string plus a list of AppCatalogItem entries.
 * isValid checks the whole list before it is used, and prepareForUpdateEvent hands each entry to
 * its own prepareForUpdateEvent to strip it down for an update event.
 */
package com.hp.apmagent.model.lpolicy;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.util.Logger;

import java.util.ArrayList;

/**
 * This class is representation of AppCatalog JSON data for application. 
 * 
 */
@Deprecated
public class AppCatalog  {

	/** Log tag */
	private static final String TAG = "AppCatalog";

	public enum AppGoldListMode {
		TEST,
		APPLY;
	}

	/** Complete gold list apps */
	@Expose
	@SerializedName("apps")
	public ArrayList<AppCatalogItem> mGoldList;

	/** Gold list mode */
	@Expose
	@SerializedName("mode")
	public String mMode;


	/**
	 * Check if gold list is valid based on JSON data. 
	 * Checks the basic elements required to be present before use.
	 *
	 * @return true if its valid list
	 */
	public boolean isValid() {
		// The list counts as valid only if the mode is non-empty, the list is non-null and every
		// item passes its own isValid, so an empty list is valid. The first invalid item is logged
		// and ends the scan with false.
		boolean isValid = false;

		if (!TextUtils.isEmpty(mMode) && mGoldList != null) {
			isValid = true;
		}
		if (true == isValid) {
			for (AppCatalogItem tempItem : mGoldList) {
				if (true == tempItem.isValid()) {
					continue;
				} else {
					if (true == isValid) {
						Logger.log(TAG,"Invalid app in Gold List # "+ tempItem);
					}
					isValid = false;
					break;
				}
			}
		}
		return isValid;

	}

	/**
	 * Prepare every app of the gold list for the update event,
	 * removing the detailed info about each app.
	 *
	 * @param context The context to use
	 */
	public void prepareForUpdateEvent(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context can not be null");
		}
		for (AppCatalogItem item : mGoldList) {
			item.prepareForUpdateEvent(context);
		}
	}
	
}
