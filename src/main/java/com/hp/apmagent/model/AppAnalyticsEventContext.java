/*
 * Holds the metadata sent with each analytics event: device, event id and name, publish time,
 * class version and service name and version. Every field is a String that starts as null. The
 * JSON keys are PascalCase through @SerializedName, for example mPubDateTime goes out as
 * "PubDateTime". This object is the "context" that AnalyticsEventPayload sends next to its list of
 * payload items.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An AppAnalyticsEventContext instance can be created empty and used directly to generate 
 * a JSON file. 
 * 
 */
public class AppAnalyticsEventContext {
	
	@Expose
	@SerializedName("DeviceID")
	private String mDeviceID = null;
	@Expose
	@SerializedName("EventID")
	private String mEventID = null;
	@Expose
	@SerializedName("EventName")
	private String mEventName = null;
	@Expose
	@SerializedName("PubDateTime")
	private String mPubDateTime = null;
	@Expose
	@SerializedName("ClassVersion")
	private String mClassVersion = null;
	@Expose
	@SerializedName("ServiceName")
	private String mServiceName = null;
	@Expose
	@SerializedName("ServiceVersion")
	private String mServiceVersion = null;
	public String getClassVersion() {
		return mClassVersion;
	}
	public String getDeviceID() {
		return mDeviceID;
	}
	public String getEventName() {
		return mEventName;
	}
	public String getPubDateTime() {
		return mPubDateTime;
	}
	public String getServiceName() {
		return mServiceName;
	}
	public String getServiceVersion() {
		return mServiceVersion;
	}
	
	/**
	 * Returns the value stored by setEventID.
	 */
	public String getmEventID() {
		return mEventID;
	}
	public void setClassVersion(String mClassVersion) {
		this.mClassVersion = mClassVersion;
	}
	public void setDeviceID(String mDeviceID) {
		this.mDeviceID = mDeviceID;
	}
	public void setEventID(String mEventID) {
		this.mEventID = mEventID;
	}
	public void setEventName(String mEventName) {
		this.mEventName = mEventName;
	}
	public void setPubDateTime(String mPubDateTime) {
		this.mPubDateTime = mPubDateTime;
	}
	public void setServiceName(String mServiceName) {
		this.mServiceName = mServiceName;
	}
	public void setServiceVersion(String mServiceVersion) {
		this.mServiceVersion = mServiceVersion;
	}
}
