package com.zennotec.cp.app.stimer.impl;

/**
 * Callbacks a timer view uses to pass user actions back to the control.
 */
public interface STimerListener {
    /**
     * Is called if a timer should be started
     * 
     * @param id
     *            the id of the timer
     */
    public void startTimer(byte id);

    /**
     * Is called if a timer should be stopped
     * 
     * @param id
     *            the id of the timer
     */
    public void stopTimer(byte id);

    /**
     * Is called once the scenes or the timers have been edited.
     */
    public void sceneUpdate(ShortTimer t);

}
