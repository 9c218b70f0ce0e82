/*
 * No-op versions of the six job status callbacks, so subclasses override only the ones they need;
 * it has JobStatusListener's methods without implementing that interface.
 */
package com.hp.apmagent.jobs;

import com.hp.util.ApiException;

public class JobStatusAdapter {
    public void onJobSucceeded(int jobId, ApiException result) {}
    public void onJobFailed(int jobId, ApiException result, String jobResponse) {}
    public void onJobPending(int jobId, ApiException result) {}
    public void onJobTimedOut(int jobId, ApiException result) {}
    public void onJobRetried(int jobId, ApiException result) {}
    public void onJobCancelled(int jobId, ApiException result) {}
}
