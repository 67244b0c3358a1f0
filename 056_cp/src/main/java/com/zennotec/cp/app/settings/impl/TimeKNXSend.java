package com.zennotec.cp.app.settings.impl;

import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

/**
 * Provide KNX send actions each minute
 */
public class TimeKNXSend implements TimerListener {
    private boolean running;
    private boolean timerAdded;
    private Timer timerService;
    private SettingsWrapper wrapper;

    /**
     * Creates the sender for the given settings wrapper
     */
    public TimeKNXSend(SettingsWrapper wrapper) {
        this.wrapper = wrapper;
    }

    /**
     * A timer service that arrives after start() was requested completes the pending registration,
     * so start and setTimerService may come in either order.
     */
    public void setTimerService(final Timer service) {
        this.timerService = service;
        // deferred initialisation after start() requested
        if (running && !timerAdded)
            start();
    }

    /**
     * Calling start again first stops the old registration, so at most one listener stays
     * registered with the timer.
     */
    public void start() {
        // check if previously used
        if (running) {
            stop();
        }

        // start
        running = true;
        timerAdded = false;

        if (timerService != null) {
            // notify every 60000 ms
            timerService.addNotifyListener(this,
                    10,
                    1,
                    60000L,
                    0);
            timerAdded = true;
        }
    }

    public void stop() {
        running = false;
        // stop event-driven timer functions
        if (timerService != null)
            timerService.removeListener(this, 0);
    }

    /**
     * A tick arriving after stop removes the listener again and sends nothing.
     */
    public void timer(int seconds) {
        if (!running) {
            stop();
            return;
        }

        // tag the thread name while sending
        Thread th = Thread.currentThread();
        // The thread name is restored afterwards, but if a send throws, the tagged name stays.
        String name = th.getName();
        th.setName(name + " KNX sendCurrentTime");
        wrapper.sendKNXDate();
        wrapper.sendKNXTime();
        th.setName(name);
    }

    /**
     * Release Listener resources
     */
    public void dispose() {
        stop();
        this.timerService = null;
        this.wrapper = null;
    }
} // class TimeKNXSend
