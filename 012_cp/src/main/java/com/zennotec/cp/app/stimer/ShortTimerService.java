package com.zennotec.cp.app.stimer;

/** The service to interact with clients to STimers
 * 
 */
public interface ShortTimerService {
    
    /**
     * Application type string; it has the same value as Activator.CP_SRTTMR, and the two must stay
     * equal.
     */
    public static final String CP_SRTTMR ="CP-SRTTMR";

    /**
     * Adds a ShortTimer event listener.
     * 
     * @param listener -
     *            the ShortTimer listener to be added.
     */
    public void addShortTimerListener(ShortTimerListener listener);

    /**
     * Removes a ShortTimer event listener.
     * 
     * @param listener -
     *            the ShortTimer listener to be removed.
     */
    public void removeShortTimerListener(ShortTimerListener listener);

    /**
     * Get all ShortTimers setup.
     * 
     * @return array of all ShortTimers created by the service.
     */
    public ShortTimer[] getShortTimers();


    /**
     * Executes scene action or reflects update of the short timer.
     * 
     * @param shT - the timer
     */
    public void sceneUpdate(ShortTimer shT);

    /** Start a timer with given ID.
     * 
     * @param id timer id
     */
    public void startTimer(byte id);
    /** Stops a timer with given ID.
     * 
     * @param id timer id
     */
    public void stopTimer(byte id);
    /**
     * Set a timer with a given ID
     * 
     * @param id timer id
     * @param millis the delay of the timer
     */
    public void setTimer(byte id, long millis);

}
