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

    public void onJobSucceeded(int jobId, ApiException result){
        synchronized(listenerSet){
            for(JobStatusListener listener: listenerSet){
                listener.onJobSucceeded(jobId, result);
            }
        }
    }
    public void onJobFailed(int jobId, ApiException result, String jobResponse){
        synchronized(listenerSet){
            for(JobStatusListener listener: listenerSet){
                listener.onJobFailed(jobId, result, jobResponse);
            }
        }
    }
    public synchronized void addListener(JobStatusListener listener){
        // Re-adding a listener that is already present leaves a single entry.
        listeners.put(listener, this);
    }
    public void onJobPending(int jobId, ApiException result){
        synchronized(listenerSet){
            for(JobStatusListener listener: listenerSet){
                listener.onJobPending(jobId, result);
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
    public void onJobTimedOut(int jobId, ApiException result){
        synchronized(listenerSet){
            for(JobStatusListener listener: listenerSet){
                listener.onJobTimedOut(jobId, result);
            }
        }
    }
    public void onJobRetried(int jobId, ApiException result){
        synchronized(listenerSet){
            for(JobStatusListener listener: listenerSet){
                listener.onJobRetried(jobId, result);
            }
        }
    }
    public void onJobCancelled(int jobId, ApiException result){
        synchronized(listenerSet){
            for(JobStatusListener listener: listenerSet){
                listener.onJobCancelled(jobId, result);
            }
        }
    }
}
