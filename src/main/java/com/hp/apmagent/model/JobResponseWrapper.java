/*
 * Wraps a JobResponse under the JSON key "job", forming the outer object of a job reply.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class JobResponseWrapper{

    @SerializedName("job")
    @Expose
    private JobResponse jobResponse ;

    public JobResponse getJobResponse() {
        return jobResponse;
    }

    public void setJobResponse(JobResponse pJobResponse) {
        this.jobResponse = pJobResponse;
    }
}
