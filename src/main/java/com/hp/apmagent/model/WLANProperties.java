/*
 * Describes one Wi-Fi network configuration sent or received as JSON. It checks that an SSID is
 * present and uses value equality to tell configurations apart.
 */
package com.hp.apmagent.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WLANProperties {
	
	@Expose
	@SerializedName("SSID")
	public String mSSID;
    @Expose
	@SerializedName("password")
	public String mPassword;
	/**
	 * The transient modifier keeps this out of both Java serialization and Gson, so the encrypted
	 * form never appears in the JSON and takes no part in equals or hashCode.
	 */
	public transient  String mEncryptedPassword;
	@Expose
	@SerializedName("auto-join")
	public boolean mAutoJoin;
    @Expose
	@SerializedName("security")
	public String mSecurity;
    @Expose
	@SerializedName("security_detail")
	public String mSecurityDetail;

	/**
	 * Only the SSID is required; both null and "" make the configuration invalid.
	 */
	public boolean isValid() {
		if (TextUtils.isEmpty(mSSID)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds each field in with multiplier 31; 1231 and 1237 are the values Boolean.hashCode
		// uses for true and false.
		result = prime * result + (mAutoJoin ? 1231 : 1237);
		result = prime * result + ((mPassword == null) ? 0 : mPassword.hashCode());
		result = prime * result + ((mSSID == null) ? 0 : mSSID.hashCode());
		result = prime * result + ((mSecurity == null) ? 0 : mSecurity.hashCode());
		result = prime * result + ((mSecurityDetail == null) ? 0 : mSecurityDetail.hashCode());

		return result;
	}

	@Override
	public boolean equals(Object obj) {

		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		WLANProperties other = (WLANProperties) obj;
		if (mAutoJoin != other.mAutoJoin) {
			return false;
		}

		// Each text field follows the same rule. Empty on one side but set on the other means
		// unequal; set on both sides means the values must match exactly; null and "" match, and
		// both hash to 0. So a network with password "x" and one with no password are unequal
		// whichever is compared with which.
		if (TextUtils.isEmpty(mPassword) != TextUtils.isEmpty(other.mPassword)) {
			return false;
		} else if (!TextUtils.isEmpty(mPassword) && !TextUtils.isEmpty(other.mPassword)) {
			if (!TextUtils.equals(mPassword, other.mPassword)) {
				return false;
			}
		}

		if (TextUtils.isEmpty(mSSID) != TextUtils.isEmpty(other.mSSID)) {
			return false;
		} else if (!TextUtils.isEmpty(mSSID) && !TextUtils.isEmpty(other.mSSID)) {
			if (!TextUtils.equals(mSSID, other.mSSID)) {
				return false;
			}
		}

		if (TextUtils.isEmpty(mSecurity) != TextUtils.isEmpty(other.mSecurity)) {
			return false;
		} else if (!TextUtils.isEmpty(mSecurity)
				&& !TextUtils.isEmpty(other.mSecurity)) {
			if (!TextUtils.equals(mSecurity, other.mSecurity)) {
				return false;
			}
		}

		if (TextUtils.isEmpty(mSecurityDetail) != TextUtils.isEmpty(other.mSecurityDetail)) {
			return false;
		} else if (!TextUtils.isEmpty(mSecurityDetail)
				&& !TextUtils.isEmpty(other.mSecurityDetail)) {
			if (!TextUtils.equals(mSecurityDetail, other.mSecurityDetail)) {
				return false;
			}
		}

		return true;
	}
	
}
