/*
 * Carries a user's sign-in data both as Gson JSON and through Java serialization, along with a
 * nested record of the device the request came from. Access is through plain getters and setters,
 * and nothing is validated or derived.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class User implements Serializable {

	/**
	 * Kept fixed so that serialized instances stay readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = -1710956683353360535L;
	/**
	 * The password travels under the JSON key "credentials".
	 */
	@Expose
	@SerializedName("credentials")
	private String mPassword = null;
	@Expose
	@SerializedName("email")
	private String mEmail = null;
	@Expose
	@SerializedName("authority")
	private String mAuthority = null;
	/**
	 * Package-private, unlike its sibling fields, but still exposed to JSON as
	 * "originating_device"; under Gson's default, null leaves the key out.
	 */
	@Expose
	@SerializedName("originating_device")
	OriginatingDevice mOriginatingDevice;
	@Expose
	@SerializedName("detected_username")
	private String mDetectedUserName = null;

	public String getAuthority() {
		return mAuthority;
	}

	public String getDetectedUserName(){
		return  mDetectedUserName;
	}
	public String getEmail() {
		return mEmail;
	}

	public OriginatingDevice getOriginatingDevice() {
		return mOriginatingDevice;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setAuthority(String Authority) {
		this.mAuthority = Authority;
	}

	public void setDetectedUserName(String DetectedUserName){
		this.mDetectedUserName = DetectedUserName;
	}

	public void setEmail(String Email) {
		this.mEmail = Email;
	}

	public void setOriginatingDevice(OriginatingDevice originatingDevice) {
		this.mOriginatingDevice = originatingDevice;
	}

	public void setPassword(String Password) {
		this.mPassword = Password;
	}

	/**
	 * Must itself be Serializable, or serializing a User that has a device set fails with
	 * NotSerializableException.
	 */
	public static class OriginatingDevice implements Serializable {
		private static final long serialVersionUID = -3814457559549187207L;
		public OriginatingDevice(String mDeviceId, String mTimeStamp,
				String mSignature) {
			super();
			this.mDeviceId = mDeviceId;
			this.mTimeStamp = mTimeStamp;
			this.mSignature = mSignature;
		}
		
		@Expose
		@SerializedName("id")
		public String mDeviceId=null;
		@Expose
		@SerializedName("timestamp")
		public String mTimeStamp=null;
		@Expose
		@SerializedName("signature")
		public String mSignature=null;
	}
}
