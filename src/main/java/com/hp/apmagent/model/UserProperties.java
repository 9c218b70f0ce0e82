/*
 * Holds a user's name, email and UID for JSON and decides whether two such records describe the
 * same user.
 */
package com.hp.apmagent.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserProperties {
	@Expose
	@SerializedName("name")
	private String mName;
	@Expose
	@SerializedName("email")
	private String mEmail;
	@Expose
	@SerializedName("uid")
	private String mUID;

	public String getEmail() {
		return mEmail;
	}

	public String getName() {
		return mName;
	}

	
	public String getUID() {
		return mUID;
	}

	public void setEmail(String mEmail) {
		this.mEmail = mEmail;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	
	public void setUID(String mUID) {
		this.mUID = mUID;
	}
	
	@Override
	public boolean equals(Object other) {
		boolean retCode  =false;
		
		//Check for the same class
		if (!(other instanceof UserProperties)){
			return retCode;
		}
		
		UserProperties that = (UserProperties) other;
		
		// All three fields must match in turn. A pair matches when both sides are empty or null,
		// or when the values are equal ignoring case. A null other fails the instanceof check and
		// returns false.
		if ((TextUtils.isEmpty(this.mName) && TextUtils.isEmpty(that.mName)) || (this.mName != null && this.mName.equalsIgnoreCase(that.mName))) {
			if ((TextUtils.isEmpty(this.mEmail) && TextUtils.isEmpty(that.mEmail)) || (this.mEmail != null && this.mEmail.equalsIgnoreCase(that.mEmail))) {
				if ((TextUtils.isEmpty(this.mUID) && TextUtils.isEmpty(that.mUID)) || (this.mUID != null && this.mUID.equalsIgnoreCase(that.mUID))) {
					retCode = true;
				}
			}
		}
		
		return retCode;
	}
}
