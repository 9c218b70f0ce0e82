/*
 * Base class for a worker that drains the shared deque on one background thread. start spawns that
 * thread to run the subclass's run loop while running is true. stop clears the flag, interrupts
 * the thread so that a blocked take returns, and drops it, so that start spawns a new one. reset
 * does the same and also drops every queued item.
 */
package com.hp.apmagent.jobs;

import android.content.Context;

import java.util.concurrent.LinkedBlockingDeque;

public abstract class QueueWorker implements Runnable {

    protected final LinkedBlockingDeque<Object> queue = new LinkedBlockingDeque<Object>();
    protected Boolean running = true;
    protected Thread thread;
    protected Context context;

    public synchronized void reset() {
        stop();
        queue.clear();
    }

    public synchronized void start() {
        // If a thread object already exists, start returns at once, so repeated calls never spawn
        // a second worker.
        if (thread != null) {
            return;
        }

        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public synchronized void stop() {
        running = false;

        try {
            // The interrupt wakes a thread blocked in take so that its loop rechecks running. The
            // catch also absorbs the NullPointerException raised when stop runs before start ever
            // created a thread.
            thread.interrupt();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Dropping the thread lets a later start spawn a new worker.
        thread = null;
    }
}
