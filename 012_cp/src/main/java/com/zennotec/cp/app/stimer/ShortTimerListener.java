package com.zennotec.cp.app.stimer;

/**
 * Receives status changes of short timers. Callbacks from ListenersNotifier are isolated, so an
 * exception thrown here is logged and does not stop other listeners.
 */
public interface ShortTimerListener {

    /**
     * Called when short timer settings have changed.
     * 
     * @param timer - The changed ShortTimer instance.
     */
    public void shortTimerUpdated(ShortTimer timer);    
    /**
     * Called when the time of a short timer changes.
     * 
     * @param name -
     *            The name of the changed ShortTimer.
     * @param timerId -
     *            The ID of the changed timer.
     * @param time -
     *            The new time of the counter.
     */
    public void remainingTimeChanged(String name, int timerId, long time);

    /**
     * Called when a short timer was stopped.
     * 
     * @param name -
     *            The name of the changed ShortTimer.
     * @param timerId - the ID of the stopped timer.
     */
    public void timerStopped(String name, int timerId);

    /**
     * Called when a short timer was started.
     * 
     * @param timer - The started ShortTimer instance.
     */
    public void timerStarted(ShortTimer timer);

}
