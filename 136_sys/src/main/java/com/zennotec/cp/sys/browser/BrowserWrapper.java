package com.zennotec.cp.sys.browser;

/**
 * The wrapper interface through which the browser component
 * controls the browser engine.
 */
public interface BrowserWrapper {
    /**
     * Starts the process that is used as the browser engine.
     */
    void activate() throws Exception;
    /**
     * Stops the process that is used as the browser engine.
     */
    void deactivate() throws Exception;
    /**
     * Displays a web page in the plug in.
     */
    void goToURL(String url) throws Exception;
    /**
     * Invokes the Back command in the browser plug-in.
     */
    void goBackward();
    /**
     * Invokes the Forward command in the browser plug-in.
     */
    void goForward();
    /**
     * Invokes the Reload command in the browser plug-in.
     */
    void reload();
    /**
     * Stops loading the current content in the browser plug-in.
     */
    void stop();
    /**
     * Resizes the plug-in's display area (Browser Engine).
     */
    void resize(int x, int y, int width, int height);
    /**
     * Sets the viewed content' top position
     * 
     * @param yPos the vertical position
     */
    void setViewedContentTopPos(final int yPos);
    /**
     * Hides the plug-in's display area (Browser Engine).
     */
    void hideBrowserWindow();
    /**
     * Shows the plug-in's display area (Browser Engine).
     */
    void showBrowserWindow();
    /**
     * Gets the current page's snapshot of the visible part.
     * @return jpeg in raw data
     */
    byte[] getSnapshot();
    /**
     * Sets the zoom level
     * @param level -1 for automatic zoom, otherwise 0 to 100
     */    
    void setZoomLevel(final int level);
}
