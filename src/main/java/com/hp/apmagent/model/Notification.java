package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Represents the notification attribute in the lockCommandOptions.
 */
public class Notification {

    @Expose
    @SerializedName("caption")
    private String mCaption;

    @Expose
    @SerializedName("text")
    private String mText;

    public String getCaption() {
        return mCaption;
    }

    public String getText() {
        return mText;
    }

    public void setCaption(String caption) {
        mCaption = caption;
    }

    public void setText(String text) {
        mText = text;
    }

}
