/*
 * Receives the result of each step EnrollmentManager runs: 1 and a null exception on success, 0
 * and the ApiException on failure; the user region result also carries the region URL.
 */
package com.hp.apmagent.jobs;

import com.hp.util.ApiException;

public interface JobStatusListener {
    public void onSignInResult(int success, ApiException error);
    public void onUserRegionResult(int success, ApiException error, String regionUrl);
    public void onSyncJobResult(int success, ApiException error);
    public void onFetchJobsResult(int success, ApiException error);
    public void onRegistrationResult(int success, ApiException error);
    public void onProvisioningResult(int success, ApiException error);
}
