/*
 * Gson holder for a Job under the JSON key "job", with lowercase-named accessors.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class JobData {
    
    @SerializedName("job")
    @Expose
    private Job mjob ;

    public Job getjob() {
        return mjob;
    }

    public void setjob(Job pjob) {
        this.mjob = pjob;
    } 
}
