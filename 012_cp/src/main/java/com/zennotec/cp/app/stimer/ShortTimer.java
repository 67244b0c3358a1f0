package com.zennotec.cp.app.stimer;

/**
 * A timer whose lifetime, remaining time and scene flags can each be set; implementations are
 * identified by a byte ID, so at most 256 distinct IDs exist.
 */
public interface ShortTimer {
    
    /**
     * Initialize the timer start scene
     * 
     * @param startSceneEnabled true to enable this 
     * timer's start scene. 
     */
    public void initStartScene(boolean startSceneEnabled);

    /**
     * Initialize the timer end scene
     * 
     * @param endSceneEnabled true to enable this 
     * timer's end scene. 
     */
    public void initEndScene(boolean endSceneEnabled);

    /**
     * @return the timerID of this timer. Each timer 
     * is identified by its timer ID.
     */
    public byte getTimerId();

    /**
     * @return the name of this timer.
     */
    public String getName();

    /**
     * Get the remaining time this timer is alive.
     * @return the remaining time this timer is alive
     * in millisecond.
     */
    public long getRemainingTime();

    /**
     * Get the total timer lifetime.
     * @return the timer lifetime in milliseconds. 
     */
    public long getTime();

    /**
     * Check if the timer has started.
     * @return true if the timer has been started
     * by calling start() method, false otherwise.
     */
    public boolean isStarted();

    /**
     * Check if the retain counting option is enabled.
     * 
     * @return true if the option is enabled, false otherwise
     */
    public boolean enableRetainCounting();

    /**
     * Sets the name of this ShortTimer instance.
     * 
     * @param value - The new name for this ShortTimer.
     */
    public void setName(String value);

    /**
     * Sets the timer alive time.
     * 
     * @param value
     *            the time in milliseconds, for which the stimer will be alive.
     */
    public void setTime(long value);

    /**
     * Sets the remaining time for the timer.
     * 
     * @param value
     *            the time in milliseconds, for which the stimer will be alive
     * @see #setTime(long)
     */
    public void setRemainingTime(long value);

    /**
     * Sets the timer stop counting after stop, which affects on start.
     * 
     * @param value
     *            if true won't update remaining time when stopped
     */
    public void setRetainCounting(boolean value);

    /**
     * Start the short timer.
     * 
     * @param sceneStart true to start as a result of start scene execution. 
     */
    public void start(boolean sceneStart);

    /**
     * @return whether the Timer should perform action on stop, or not.
     */
    public boolean isEndSceneEnabled();

    /**
     * Defines whether the Timer should perform ON_STOP action, or not.
     * 
     * @param value - true to enable the action.
     */
    public void setEndSceneEnabled(boolean value);

    /**
     * @return whether the Timer should perform action on start, or not.
     */
    public boolean isStartSceneEnabled();

    /**
     * Defines whether the Timer should perform ON_START action, or not.
     * 
     * @param value - true to enable the action.
     */
    public void setStartSceneEnabled(boolean value);
}
