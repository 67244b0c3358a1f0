package com.zennotec.cp.app.gui.basic;

/**
 * The interface for classes which handle key action events.
 * 
 */
public interface KActionListener {
    
    /**
     * Invoked when a key has just been pressed.
     * @param event
     *        the event object that triggered the action
     */
    public void risingEdge(final KAction event);
    
    /**
     * Invoked when a key is being pressed down for a longer amount of time.
     * @param event
     *        the event object that triggered the action
     */
    public void longPress(final KAction event);
    
    /**
     * Invoked when a key is released after a long press.
     * @param event
     *        the event object that triggered the action
     */
    public void releasedLong(final KAction event);
    
    /**
     * Invoked when a key is released after a short press.
     * @param event
     *        the event object that triggered this action
     */
    public void releasedShort(final KAction event);
    
    /**
     * This constant represents the event when a key has just been pressed.
     */
    public final static int EVENT_RISING_EDGE = 0;
    
    /**
     * This constant represents the event when a key is constantly being pressed.
     */
    public final static int EVENT_LONG_PRESS = 1;
    
    /**
     * This constant represents the event when a key is released after
     * a long press.
     */
    public final static int EVENT_RELEASED_LONG = 2;

    /**
     * This constant represents the event when a key is released after
     * a short press.
     */
    public final static int EVENT_RELEASED_SHORT = 3;
}
