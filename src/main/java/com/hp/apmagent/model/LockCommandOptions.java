/*
 * Gson model for lock command options, carrying an optional notification to show and a new pin
 * value.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Represents the CommandOptions for the lock command.
 */
public class LockCommandOptions extends CommandOptions {

    @Expose
    @SerializedName("notification")
    private Notification mNotification;

    @Expose
    @SerializedName("new-pin")
    private String mNewPin;

    // default constructer
    public LockCommandOptions() {
        // Starts the pin as an empty string, so a lock command whose JSON has no "new-pin" key
        // keeps "" rather than null, because Gson uses this no-argument constructor.
        mNewPin = "";
    }

    public String getNewPin() {
        return mNewPin;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public void setNewPin(String pin) {
        mNewPin = pin;
    }

    public void setNotification(Notification notification) {
        mNotification = notification;
    }
}
