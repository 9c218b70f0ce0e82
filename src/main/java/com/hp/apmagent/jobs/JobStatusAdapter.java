/*
 * No-op versions of the six step result callbacks, so subclasses override only the ones they need;
 * it has JobStatusListener's methods without implementing that interface.
 */
package com.hp.apmagent.jobs;

import com.hp.util.ApiException;

public class JobStatusAdapter {
    public void onSignInResult(int success, ApiException error) {}
    public void onUserRegionResult(int success, ApiException error, String regionUrl) {}
    public void onProvisioningResult(int success, ApiException error) {}
    public void onRegistrationResult(int success, ApiException error) {}
    public void onFetchJobsResult(int success, ApiException error) {}
    public void onSyncJobResult(int success, ApiException error) {}
}
