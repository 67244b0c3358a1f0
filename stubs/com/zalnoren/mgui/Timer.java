// Stand-in for com.zalnoren.mgui.Timer (maker's mgui GUI toolkit): fires ActionEvents to its listener,
// once or repeatedly, on one shared daemon thread.
package com.zalnoren.mgui;

import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Timer {

    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "mgui Timer");
        t.setDaemon(true);
        return t;
    });

    private final int delay;
    private final int initialDelay;
    private final boolean repeats;
    private volatile ActionListener listener;
    private ScheduledFuture<?> future;
    private int actionID;

    /**
     * @param delay ms between two ticks of a repeating timer
     * @param initialDelay ms before the first tick
     * @param repeats whether the timer ticks until stopped, or once
     * @param listener gets the ticks
     * @param priority the ID of the timer's actions (ActionEvent.getActionID); the stand-in has one thread
     */
    public Timer(int delay, int initialDelay, boolean repeats, ActionListener listener, int priority) {
        this.delay = delay;
        this.initialDelay = initialDelay;
        this.repeats = repeats;
        this.listener = listener;
        this.actionID = priority;
    }

    public synchronized void start() {
        stop();
        Runnable tick = this::fire;
        future = repeats
                ? SCHEDULER.scheduleAtFixedRate(tick, Math.max(0, initialDelay), Math.max(1, delay), TimeUnit.MILLISECONDS)
                : SCHEDULER.schedule(tick, Math.max(0, initialDelay), TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (future != null) {
            future.cancel(false);
            future = null;
        }
    }

    private void fire() {
        try {
            ActionListener l = listener;
            if (l != null) {
                l.actionPerformed(new ActionEvent(this, actionID));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /** Starts the timer again from its initial delay, dropping a pending tick. */
    public void restart() {
        start();
    }

    public synchronized void removeActionListener(ActionListener l) {
        if (listener == l) {
            listener = null;
        }
    }
}
