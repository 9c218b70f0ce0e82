/*
 * Holds the options of an alert command: a caption, a message, an audible flag and a sound
 * duration. Each field is marked @Expose and mapped by @SerializedName to a snake_case JSON key,
 * so sound duration goes out as "sound_duration".
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An AlertCommandOptions instance can be created empty and used directly to generate 
 * a JSON file. 
 * 
 */

public class AlertCommandOptions extends CommandOptions {
    
    /**
     * The flag starts false and mSoundDuration starts at 0, so an alert built with no setters
     * called is silent with a zero duration.
     */
    @Expose
	@SerializedName("audible")
	private boolean mAudible = false;
    
    @Expose
	@SerializedName("caption")
	private String mCaption;
	
    @Expose
	@SerializedName("message")
	private String mMessage;
    
    @Expose
	@SerializedName("sound_duration")
	private int mSoundDuration;
	
	public String getCaption() {
		return mCaption;
	}
	
	public String getMessage() {
		return mMessage;
	}
	
	public int getSoundDuration() {
		return mSoundDuration;
	}
	
	public boolean isAudible() {
		return mAudible;
	}
	
	public void setAudible(boolean audible) {
		mAudible = audible;
	}
	
	public void setCaption(String mCaption) {
		this.mCaption = mCaption;
	}
	
	public void setMessage(String mMessage) {
		this.mMessage = mMessage;
	}
	
	public void setSoundDuration(int duration) {
		mSoundDuration = duration;
	}
}
