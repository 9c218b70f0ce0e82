/*
 * Gson model for the change-password command options: the new device password.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ChangePasswordCommandOptions extends CommandOptions {

    @Expose
    @SerializedName("password")
    private String mPassword;

    public String getPassword() {
        return mPassword;
    }
}
