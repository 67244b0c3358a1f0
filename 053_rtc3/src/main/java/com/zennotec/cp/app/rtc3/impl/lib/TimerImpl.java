/*
 * Implements the Timer interface with one-shot tasks on a single daemon java.util.Timer that all
 * instances share. Each instance keeps a map from timer ID to its pending TTask, and every access
 * to that map is guarded by synchronizing on it. addNotifyListener cancels and replaces any task
 * already held under the ID. A task drops its own entry after it fires, unless the ID has been
 * registered again in the meantime.
 */
package com.zennotec.cp.app.rtc3.impl.lib;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.TimerTask;

public class TimerImpl implements Timer {

    /**
     * Created by the first constructor call; as a daemon timer, it does not keep the JVM running.
     */
    private static java.util.Timer timer;
    private HashIntObjNS tasks;

    public TimerImpl() {
        if (timer==null) {
            timer = new java.util.Timer(true);
        }
        tasks = new HashIntObjNS();
    }

    /**
     * Expects an entry for timerID, because the task returned by remove is dereferenced without a
     * check.
     */
    public void removed(int timerID) {
        synchronized(tasks) {
            new Integer(timerID);
            TTask old = (TTask)tasks.remove( timerID );
            old.listener = null;
            old.timerID = -1;
        }
    }

    public void addNotifyListener(final com.zalnoren.util.timer.TimerListener listener, int prio, int type,
                                  long timeout, int timerID) {
        synchronized(tasks) {
            TTask task = new TTask(this, this, timerID, listener);
            new Integer(timerID);
            TTask old = (TTask)tasks.get( timerID );
            if (old!=null) {
                old.cancel( );
                old.listener = null;
            }
            tasks.put( timerID, task );

            // One-shot scheduling, with timeout taken as a delay in milliseconds from now.
            timer.schedule( task, timeout );
        }
    }

    public void notifyAfter(TimerListener listener, int timeout, int timerID) {
    }

    public void notifyAfter(TimerListener listener, int high_priority, int low_priority, int timerID)
        throws IllegalArgumentException {
    }

    public void notifyAfterMillis(TimerListener listener, long timeout, int timerID) throws IllegalArgumentException {
    }

    public void notifyAfterMillis(TimerListener listener, int high_priority, long low_priority, int timerID)
        throws IllegalArgumentException {
    }

    /**
     * Cancels the task and clears its listener, but the entry stays in the map until the ID is
     * registered again.
     */
    public void removeListener(com.zalnoren.util.timer.TimerListener listener, int timerID) {
        synchronized(tasks) {
            TTask old = (TTask)tasks.get( timerID );
            if (old!=null) {
                old.cancel( );
                old.listener = null;
            }
        }

    }

    static class TTask extends TimerTask {

        int timerID;
        TimerListener listener;
        TimerImpl impl;
        private final TimerImpl outer;


        public TTask(TimerImpl impl, TimerImpl timerImpl, int timerID, final com.zalnoren.util.timer.TimerListener listener) {
            outer = impl;
            this.impl = timerImpl;
            this.timerID = timerID;
            this.listener = listener;
        }

        public void run() {
            // Names the shared timer thread, which runs every task in turn.
            Thread.currentThread().setName("TimerImpl-Thread");
            try {
                if (listener!=null) listener.timer(timerID);
                // The finally removes the ID from the map, even if the listener throws, unless the
                // listener has rescheduled it.
                listener = null;
            } finally {
                // Locking tasks here and again inside removed works because Java monitors are
                // reentrant.
                synchronized(impl.tasks) {
                    if (impl.tasks.get( timerID )==this) impl.removed(timerID);
                }
            }
        }
    }

}
