/*
 * Describes one storage volume for JSON transfer and decides when a new reading differs enough
 * from an earlier one to be reported. Identity in equals rests on name and UID only, while
 * isChanged looks at used size and encryption state. Two equal volumes can therefore still count
 * as changed.
 */
package com.hp.apmagent.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StorageProperties {

	/**
	 * Change threshold for used size: 5 * 1024 = 5120, in the same units as mSizeUsed.
	 */
	public static final int SIZE_THRESHOLD = 5*1024;
	
	@Expose
	@SerializedName("size_total")
	private int mSizeTotal;
	@Expose
	@SerializedName("uid")
	private String mUID;
	@Expose
	@SerializedName("type")
	private String mType;
	@Expose
	@SerializedName("status")
	private String mStatus;
	@Expose
	@SerializedName("storage_id")
	private String mStorageID;
	@Expose
	@SerializedName("size_used")
	private int mSizeUsed;
	/**
	 * Boxed, so it can stay null, and Gson's default then leaves the key out.
	 */
	@Expose
	@SerializedName("removable")
	private Boolean isRemovable;
	@Expose
	@SerializedName("name")
	private String mName;
	@Expose
	@SerializedName("serial_number")
	private String mSerialNumber;
	@Expose
	@SerializedName("encryption_state")
	private String mEncryptionState;
	
	
	public void setUID(String mUID) {
		this.mUID = mUID;
	}

	public void setmType(String mType) {
		this.mType = mType;
	}

	public void setStatus(String mStatus) {
		this.mStatus = mStatus;
	}

	public void setStorageID(String mStorageID) {
		this.mStorageID = mStorageID;
	}

	public void setSizeUsed(int mSizeUsed) {
		this.mSizeUsed = mSizeUsed;
	}

	public void setSizeTotal(int mSizeTotal) {
		this.mSizeTotal = mSizeTotal;
	}

	public void setIsRemovable(Boolean isRemovable) {
		this.isRemovable = isRemovable;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public void setSerialNumber(String mSerialNumber) {
		this.mSerialNumber = mSerialNumber;
	}

	public void setEncryptionState(String mEncryptionState) {
		this.mEncryptionState = mEncryptionState;
	}
	
	public void setSizeOrginal(int size) {
	}
	
	public String getmUID() {
		return mUID;
	}
	public String getmType() {
		return mType;
	}
	public String getmStatus() {
		return mStatus;
	}
	public String getmStorageID() {
		return mStorageID;
	}
	public int getSizeUsed() {
		return mSizeUsed;
	}
	public int getSizeTotal() {
		return mSizeTotal;
	}
	public Boolean getIsRemovable() {
		return isRemovable;
	}
	public String getName() {
		return mName;
	}
	public String getmSerialNumber() {
		return mSerialNumber;
	}
	public String getEncryptionState() {
		return mEncryptionState;
	}
	
		
	@Override
	public boolean equals(Object other) {
		boolean retCode  =false;
		
		//Check for the same class
		if (!(other instanceof StorageProperties)){
			return retCode;
		}
		
		StorageProperties that = (StorageProperties) other;
		
		// Names match when both are empty or null, or when they are equal ignoring case; the UID
		// check below applies the same rule. Size, status and encryption do not affect equality,
		// and a null other fails the instanceof check.
		if ((TextUtils.isEmpty(this.mName) && TextUtils.isEmpty(that.mName)) || (this.mName != null && this.mName.equalsIgnoreCase(that.mName))) {
			if ((TextUtils.isEmpty(this.mUID) && TextUtils.isEmpty(that.mUID)) || (this.mUID != null && this.mUID.equalsIgnoreCase(that.mUID))) {
				retCode = true;
			}
		}
		
		return retCode;
	}

    /**
     * Compares against an earlier reading of the same volume; oldStorageProperties is read
     * directly and must not be null.
     */
    public boolean isChanged(StorageProperties oldStorageProperties) {
        boolean isChanged = false;

        // Absolute difference in used size. Going from 10000 before to 4000 now gives a raw -6000,
        // which becomes 6000 and reaches the 5120 threshold. Going from 10000 to 12000 gives 2000,
        // which does not.
        int differenceInSize = mSizeUsed - oldStorageProperties.mSizeUsed;
        if (differenceInSize < 0){
            differenceInSize = (oldStorageProperties.mSizeUsed - mSizeUsed);
        }

        if (differenceInSize >= SIZE_THRESHOLD
                || (this.mEncryptionState != null && !this.mEncryptionState.equalsIgnoreCase(oldStorageProperties.mEncryptionState)) ) {
            isChanged = true;
        }
        return isChanged;
    }
}
