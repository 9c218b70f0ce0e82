/*
 * Command options for the sanitize command, adding a single method string, read from the JSON key
 * "method", to the inherited CommandOptions.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/*
 * This Class is used to store the Sanitize Command Options
 */
public class SanitizeCommandOptions extends CommandOptions {
    @Expose
    @SerializedName("method")
    private String mMethod;

    public String getMethod() {
        return mMethod;
    }

    public void setMethod(String method) {
        mMethod = method;
    }
}
