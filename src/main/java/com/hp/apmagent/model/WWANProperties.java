/*
 * Holds the home and current mobile carrier names for JSON and compares them ignoring case.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WWANProperties {
    
    @Expose
    @SerializedName("carrier")
	private String mCarrier = "";
    @Expose
    @SerializedName("current_carrier")
	private String mCurrentCarrier = "";
	

	public String getCarrier() {
		return mCarrier;
	}

	public String getCurrentCarrier() {
		return mCurrentCarrier;
	}

	public void setCarrier(String mCarrier) {
		this.mCarrier = mCarrier;
	}

	public void setCurrentCarrier(String mCurrentCarrier) {
		this.mCurrentCarrier = mCurrentCarrier;
	}
	
	@Override
	public boolean equals(Object other) {
		boolean retCode  =false;
		
		//Check for the same class
		if (!(other instanceof WWANProperties)){
			return retCode;
		}
		
		WWANProperties that = (WWANProperties) other;
		
		// Both fields on this object must be non-null. A null carrier here makes the result false
		// even when the other side is also null.
		if (this.mCarrier != null && this.mCarrier.equalsIgnoreCase(that.mCarrier)) {
			if (this.mCurrentCarrier != null && this.mCurrentCarrier.equalsIgnoreCase(that.mCurrentCarrier)) {
				retCode = true;
			}
		}
		
		return retCode;
	}
	
}
