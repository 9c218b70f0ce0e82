/*
 * Carries the outcome of one HTTP call: the status code, a success flag and the parsed JSON body.
 * Whoever builds it sets each part separately, so nothing here derives the flag from the code.
 */
package com.hp.model;

import org.json.JSONObject;

public class HttpResponse {
    private int responseCode;
    private boolean success;
    private JSONObject json;

    public void setJson(JSONObject json) {
        this.json = json;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public boolean isSuccess() {
        return success;
    }

    public JSONObject getJson() {
        return json;
    }

    /**
     * Renders all three fields on one line for logging, with the body written through
     * JSONObject.toString, or null when none was set.
     */
    @Override
    public String toString() {
        return "Http Response code= " + responseCode + " mResponseJson= [ " + json
                + " ] mIsSuccess= "+ success;
    }
}
