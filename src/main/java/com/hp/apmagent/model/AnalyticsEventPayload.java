/*
 * Pairs a list of IAnalyticsEventPayload items with one shared AppAnalyticsEventContext, under the
 * JSON keys "data" and "context". Both fields start as null until their setters are called.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * An AnalyticsEventPayload instance can be created empty and used directly to generate 
 * a JSON file. 
 * 
 */

public class AnalyticsEventPayload {
	
	@Expose
	@SerializedName("data")
	private List<IAnalyticsEventPayload> mData = null;
	@Expose
	@SerializedName("context")
	private AppAnalyticsEventContext mContext = null;
	
	public AppAnalyticsEventContext getContext() {
		return mContext;
	}
	
	public List<IAnalyticsEventPayload> getData() {
		return mData;
	}
	
	public void setContext(AppAnalyticsEventContext mContext) {
		this.mContext = mContext;
	}
	
	public void setData(List<IAnalyticsEventPayload> mData) {
		this.mData = mData;
	}	
}
