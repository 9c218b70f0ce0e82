/*
 * Describes a CPU by three strings, id, vendor and description. Each is exposed to Gson under a
 * key equal to the field name without its m prefix. All three stay null until their setters are
 * called.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An CpuProperties instance can be created empty and used directly to generate 
 * a JSON file. 
 * 
 */

public class CpuProperties {
	
    @Expose
	@SerializedName("id")
	private String mId;
	
    @Expose
	@SerializedName("vendor")
	private String mVendor;
	
    @Expose
	@SerializedName("description")
	private String mDescription;
	

	/**
	 * @return the mId
	 */
	public String getId() {
		return mId;
	}

	/**
	 * @param mId the mId to set
	 */
	public void setId(String mId) {
		this.mId = mId;
	}

	/**
	 * @return the mVendor
	 */
	public String getVendor() {
		return mVendor;
	}

	/**
	 * @param mVendor the mVendor to set
	 */
	public void setVendor(String mVendor) {
		this.mVendor = mVendor;
	}

	/**
	 * @return the mDescription
	 */
	public String getDescription() {
		return mDescription;
	}

	/**
	 * @param mDescription the mDescription to set
	 */
	public void setDescription(String mDescription) {
		this.mDescription = mDescription;
	}	
	

}
