/*
 * Gson model of the state and result strings sent back for a job, under the keys state and result.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class JobPayloadResponse{

    @SerializedName("state")
    @Expose
    private String mState ;
    
    @SerializedName("result")
    @Expose
    private String mResult ;

    public String getResult() {
        return mResult;
    }

    public String getState() {
        return mState;
    }

    public void setResult(String Result) {
        this.mResult = Result;
    }

    public void setState(String pState) {
        this.mState = pState;
    }
}
