/*
 * Fans each job status callback out to every registered JobStatusAdapter. It is itself an adapter,
 * so it can sit wherever one is expected. Listeners are held as the keys of a concurrent map and
 * are read through that map's key set view.
 */
package com.hp.apmagent.jobs;

import android.content.Context;

import com.hp.util.ApiException;

import java.util.AbstractMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class JobStatusBroadcaster extends JobStatusAdapter {
    private Context context;
    /**
     * Used as a set: the value is just this, because ConcurrentHashMap rejects null values, and a
     * listener added twice is stored once.
     */
    private ConcurrentHashMap<JobStatusAdapter, Object> listeners =
            new ConcurrentHashMap<JobStatusAdapter, Object>();
    private Set<JobStatusAdapter> listenerSet =
            ((AbstractMap<JobStatusAdapter, Object>) listeners).keySet();

    public JobStatusBroadcaster(Context context){
        this.context = context.getApplicationContext();
    }

    public void onSignInResult(int success, ApiException error){
        // Dispatch holds listenerSet's lock, so one round of callbacks finishes before another
        // starts, and a listener that blocks delays every later event.
        synchronized(listenerSet){
            for(JobStatusAdapter listener: listenerSet){
                listener.onSignInResult(success, error);
            }
        }
    }
    public void onUserRegionResult(int success, ApiException error, String regionUrl){
        synchronized(listenerSet){
            for(JobStatusAdapter listener: listenerSet){
                listener.onUserRegionResult(success, error, regionUrl);
            }
        }
    }
    /**
     * Locks the broadcaster, not listenerSet, so adding or removing does not wait for a dispatch
     * in progress; that round's weakly consistent iteration may or may not see the change.
     */
    public synchronized void addListener(JobStatusAdapter listener){
        listeners.put(listener, this);
    }
    public void onProvisioningResult(int success, ApiException error){
        synchronized(listenerSet){
            for(JobStatusAdapter listener: listenerSet){
                listener.onProvisioningResult(success, error);
            }
        }
    }
    public synchronized void removeListener(JobStatusAdapter listener){
        listeners.remove(listener);
    }

    public void onRegistrationResult(int success, ApiException error){
        synchronized(listenerSet){
            for(JobStatusAdapter listener: listenerSet){
                listener.onRegistrationResult(success, error);
            }
        }
    }
    public void onFetchJobsResult(int success, ApiException error){
        synchronized(listenerSet){
            for(JobStatusAdapter listener: listenerSet){
                listener.onFetchJobsResult(success, error);
            }
        }
    }
    public void onSyncJobResult(int success, ApiException error){
        synchronized(listenerSet){
            for(JobStatusAdapter listener: listenerSet){
                listener.onSyncJobResult(success, error);
            }
        }
    }

}
