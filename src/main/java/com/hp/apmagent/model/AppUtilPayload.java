/*
 * Wraps one TMAppUtilizationItem under the JSON key "AppUtil" so it can be one of the
 * IAnalyticsEventPayload entries in an AnalyticsEventPayload data list.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An AppUtilPayload instance can be created empty and used directly to generate 
 * a JSON file.
 * 
 */
public class AppUtilPayload implements IAnalyticsEventPayload {
	
	@Expose
	@SerializedName("AppUtil")
	private TMAppUtilizationItem mTMAppUtilizationItem = null;
	
	public TMAppUtilizationItem getAppUtilizationItem() {
		return mTMAppUtilizationItem;
	}
	
	public void setAppUtilizationItem(TMAppUtilizationItem mTMAppUtilizationItem) {
		this.mTMAppUtilizationItem = mTMAppUtilizationItem;
	}
}
