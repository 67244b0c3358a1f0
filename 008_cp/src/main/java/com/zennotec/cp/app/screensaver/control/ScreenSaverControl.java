package com.zennotec.cp.app.screensaver.control;

/**
 * Controls the menu screensaver and the display state. start and stop throw when the operation
 * cannot be carried out. While pause is active, start keeps the display off until the pause
 * expires.
 */
public interface ScreenSaverControl {
    /**
     * @return true if screen saver is started
     */
    public boolean isStarted();
    
    /**
     * @return true if display is turned off
     */
    public boolean isDisplayOff();
    
    /**
     * Start menu screensaver. Throws exception if can't start
     */
    public void start();
    
    /**
     * Stops menu screensaver. Throws exception if can't stop
     */
    public void stop();
    
    /**
     * Pauses menu screensaver for specified number of seconds. Invoking this method when paused does nothing.
     * If paused when screen saver is turned on, then consecutive ScreenSaver.start() will do nothing, and display <br>
     * will remain turned off, until after <code>seconds</code> seconds.
     * 
     * @param seconds number of seconds to pause
     */
    public void pause(int seconds);
    
    /**
     * Turns On the display. It will be turned off again if screen saver start timeout counts down
     */
    public void turnDisplayOn();

    
    /**
     * Counterpart of turnDisplayOn; check isDisplayOff for the resulting state.
     */
    public void turnDisplayOff();

    
    /**
     * Notify screensaver that menu activity state has changed
     * @param active the new activity state
     */
    public void setActivityState(boolean active);
    
    /**
     * Restarts the screensaver counters, such as the start timeout countdown mentioned in
     * turnDisplayOn.
     */
    public void resetCounters();
    
    /**
     * Starts the screensaver scene; see start for the general case.
     */
    public void startScene();
    
    /**
     * Reports whether the status bar is visible during screensaver operation.
     */
    public boolean isStatusBarVisible();

}
