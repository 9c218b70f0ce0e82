/*
 * Holds an error's text and numeric code, mapped by Gson to the keys "text" and "code", with the
 * code defaulting to -1 and the text to null until set.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ErrorDescription {
	
	@Expose
	@SerializedName("text")
	private String mErrorText = null;
	
	@Expose
	@SerializedName("code")
	private int mErrorCode = -1;
	
	public ErrorDescription(){

	}
	
	public int getErrorCode(){
		return this.mErrorCode;
	}
	
	public String getErrorText(){
		return this.mErrorText;
	}
	
	public void setErrorCode(int mErrorCode){
		this.mErrorCode = mErrorCode;
	}
	
	public void setErrorText(String mErrorText){
		this.mErrorText = mErrorText;
	}
}
