/*
 * Receives job state changes, each with the job id and an ApiException result; onJobFailed also
 * carries the job response text.
 */
package com.hp.apmagent.jobs;

import com.hp.util.ApiException;

public interface JobStatusListener {
    public void onJobSucceeded(int jobId, ApiException result);
    public void onJobFailed(int jobId, ApiException result, String jobResponse);
    public void onJobPending(int jobId, ApiException result);
    public void onJobTimedOut(int jobId, ApiException result);
    public void onJobRetried(int jobId, ApiException result);
    public void onJobCancelled(int jobId, ApiException result);
}
