/*
 * Gson holder for a Job under the JSON key "job".
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class JobData {
    
    @SerializedName("job")
    @Expose
    private Job mjob ;

    public Job getJob() {
        return mjob;
    }

    public void setJob(Job pjob) {
        this.mjob = pjob;
    } 
}
