package com.zennotec.cp.app.browser;

import com.zennotec.cp.sys.config.CPConfigurable;

/**
 * Callback from the browser process; events arrive on the thread reading its output.
 */
public interface BrowserListener
{
    /**
     * Notifies the this listener that a change in the current 
     * activity of this app occurred.
     */
    void loadingStatus(int status);
    
    /**
     * Notifies that a loading event has started.
     * 
     */
    void loadingStarted();
    
    /**
     * Notifies that a page loading has finished.
     * 
     */
    void loadingFinished(boolean ok);
    
    /**
     * Notifies that a page title has changed.
     * 
     * @param pageId the page's ID
     * @param pageTitle the page's new title
     */
    void pageTitleChanged(int pageId, String pageTitle);
    
    /**
     * Notifies for an error during browser proceedings.
     * 
     * @param error the error message
     */
    void browserError(String error);
    
    /**
     * Requests this listener for the application's configuration 
     * that will be used by the browser instance.
     * 
     * @return the configuration the browser properties
     */
    public CPConfigurable getApplicationConfiguration();
    
    /**
     * Requests this listener for the browsing properties 
     * that will be used by the browser instance.
     * 
     * @param property the property required
     * @return the browser property's value
     */
    public Object getBrowsingProperty(String property);
    
    /**
     * Notifies that the Browser's view component is closed.
     */
    void close();
    
    /**
     * Sets the view's shell ID.
     * 
     * @param id the view shell's ID
     */
    void setWindowId(long id);
    
    /**
     * Notifies that the browser's view has received focus.
     */
    void mousePress();
    
    /**
     * Notifies that the browser's view has released "focus"
     * 
     * @param outside <code>true</code> if focus is released to the outside;
     * <code>false</code> if released through an internal link click
     */
    void mouseRelease(boolean outside);
    
    /**
     * Notifies that the browser has lost focus.
     */
    void focusOut();
    
    /**
     * Notifies for the current screen offset of the browser view.
     * 
     * @param x the x-value
     * @param y the y-value
     */
    void move(int x, int y);
}
