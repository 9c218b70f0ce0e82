/*
 * Relays job status callbacks from EnrollmentManager to every registered JobStatusListener and
 * answers CommandQueue's hasListener check. Listeners are the keys of a concurrent map whose
 * values are only this instance. Each dispatch walks the key set while holding that set's lock, so
 * rounds do not overlap.
 */
package com.hp.apmagent.jobs;

import android.content.Context;

import com.hp.util.ApiException;

import java.util.AbstractMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class JobStatusDispatcher implements JobStatusListener {
    private ConcurrentHashMap<JobStatusListener, Object> listeners =
            new ConcurrentHashMap<JobStatusListener, Object>();
    private Set<JobStatusListener> listenerSet =
            ((AbstractMap<JobStatusListener, Object>) listeners).keySet();

    /**
     * The context is accepted but not kept.
     */
    public JobStatusDispatcher(Context context){}

    public void onSignInResult(int success, ApiException error){
        synchronized(listenerSet){
            for(JobStatusListener listener: listenerSet){
                listener.onSignInResult(success, error);
            }
        }
    }
    public void onUserRegionResult(int success, ApiException error, String regionUrl){
        synchronized(listenerSet){
            for(JobStatusListener listener: listenerSet){
                listener.onUserRegionResult(success, error, regionUrl);
            }
        }
    }
    public synchronized void addListener(JobStatusListener listener){
        // Re-adding a listener that is already present leaves a single entry.
        listeners.put(listener, this);
    }
    public void onSyncJobResult(int success, ApiException error){
        synchronized(listenerSet){
            for(JobStatusListener listener: listenerSet){
                listener.onSyncJobResult(success, error);
            }
        }
    }
    /**
     * Membership uses the listener's equals; CommandQueue drops any command whose listener fails
     * this check.
     */
    public synchronized boolean hasListener(JobStatusListener listener){
        return listeners.containsKey(listener);
    }
    public void onFetchJobsResult(int success, ApiException error){
        synchronized(listenerSet){
            for(JobStatusListener listener: listenerSet){
                listener.onFetchJobsResult(success, error);
            }
        }
    }
    public void onRegistrationResult(int success, ApiException error){
        synchronized(listenerSet){
            for(JobStatusListener listener: listenerSet){
                listener.onRegistrationResult(success, error);
            }
        }
    }
    public void onProvisioningResult(int success, ApiException error){
        synchronized(listenerSet){
            for(JobStatusListener listener: listenerSet){
                listener.onProvisioningResult(success, error);
            }
        }
    }
}
