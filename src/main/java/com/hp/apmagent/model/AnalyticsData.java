/*
 * Carries the outcome of one device enrollment as plain strings for analytics JSON, including
 * method, status, failure reason, silent-parameter use and confirmation choice. Each field has
 * @Expose and a @SerializedName key. Some keys differ from the accessor names, so a maintainer
 * must check the annotation, not the getter, to know what is sent. toString writes every field for
 * logging.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An AnalyticsData instance can be created empty and used directly to generate 
 * a JSON file. 
 * 
 */

public class AnalyticsData {

	@Expose
	@SerializedName("enroll_method")
	private String mDeviceEnrollmentMethod;
	
	/**
	 * Sent as "client_version", while the accessors use the name AppVersion.
	 */
	@Expose
	@SerializedName("client_version")
	private String mAppVersion;
	
	@Expose
	@SerializedName("device_enroll_status")
	private String mDeviceEnrollmentStatus;
	
	@Expose
	@SerializedName("failure_reason")
	private String mFailureReason;
	
	/**
	 * Sent as "silent_param_used". Like every field here it is a String, so a yes/no value travels
	 * as text.
	 */
	@Expose
	@SerializedName("silent_param_used")
	private String mEnrollmentWithSilentParameter;
	
	/**
	 * Sent as "optin_silent"; setOptInSilent accepts any string.
	 */
	@Expose
	@SerializedName("optin_silent")
	private String mOptInSilent;
	
	@Expose
	@SerializedName("enrollment_confirmation_selection")
	private String mEnrollmentConfirmationSelection;
	
	
	public String getAppVersion() {
		return mAppVersion;
	}
	
	public String getDeviceEnrollmentMethod() {
		return mDeviceEnrollmentMethod;
	}
	
	public String getDeviceEnrollmentStatus() {
		return mDeviceEnrollmentStatus;
	}
	
	
	public String getEnrollmentConfirmationSelection() {
		return mEnrollmentConfirmationSelection;
	}
	
	public String getEnrollmentWithSilentParameter() {
		return mEnrollmentWithSilentParameter;
	}
	
	public String getFailureReason() {
		return mFailureReason;
	}
	
    public String getOptInSilent() {
		return mOptInSilent;
	}
	
	
	public void setAppVersion(String version) {
		mAppVersion = version;
	}
	
	public void setDeviceEnrollmentMethod(String method) {
		mDeviceEnrollmentMethod = method;
	}
	
	public void setDeviceEnrollmentStatus(String status) {
		mDeviceEnrollmentStatus = status;
	}

	
	public void setEnrollmentConfirmationSelection(String selection) {
		mEnrollmentConfirmationSelection = selection;
	}
	
	public void setEnrollmentWithSilentParameter(String parameter) {
		mEnrollmentWithSilentParameter = parameter;
	}
	
	public void setFailureReason(String failureReason) {
		mFailureReason = failureReason;
	}
	
	public void setOptInSilent(String opt_in_silent) {
		mOptInSilent = opt_in_silent;
	}
	
	/**
	 * Fields print in a different order from their declarations. An unset field shows as the text
	 * null, because StringBuilder.append of a null String writes "null".
	 */
	@Override
	public String toString() {

		StringBuilder strBuflog = new StringBuilder();
		strBuflog.append("[");

		strBuflog.append(" mAppVersion = ").append(mAppVersion);
		strBuflog.append(", mDeviceEnrollmentMethod = ").append(mDeviceEnrollmentMethod);
		strBuflog.append(", mDeviceEnrollmentStatus = ").append(mDeviceEnrollmentStatus);
		strBuflog.append(", mFailureReason = ").append(mFailureReason);
		strBuflog.append(", mEnrollmentWithSilentParameter = ").append(mEnrollmentWithSilentParameter);
		strBuflog.append(", mOptInSilent = ").append(mOptInSilent);
		strBuflog.append(", mEnrollmentConfirmationSelection = ").append(mEnrollmentConfirmationSelection);
		
		strBuflog.append(" ]");
		return strBuflog.toString();
	}
	
	
	
	
}
