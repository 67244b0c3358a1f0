package com.zennotec.cp.app.browser;

/**
 * Control interface for the browser application, registered under CP_BROWSER.
 */
public interface BrowserControlService
{
    public final static String CP_BROWSER = "CP-BROWSER"; //$NON-NLS-1$

    /**
     * Activates this service.
     * 
     * @param listener {@link BrowserListener} to subscribe for this
     */
    void activate(BrowserListener listener, int page, String url, boolean thumb);
    
    /**
     * Activates this service. This is the same as other
     * <code>activate()</code>, but a specific URL can be provided.
     * 
     * @param listener {@link BrowserListener} to subscribe for this
     * @param url {@link String} denoting the URL to be opened
     */
    void activate(BrowserListener listener, String url, String name, boolean thumb);
    
    /**
     * Deactivates the browser application.
     *
     */
    void deactivate() throws Exception;
    
    /**
     * Navigates to the specified URL
     * 
     * @param url to open the browser at
     * @param page 
     */
    void goToURL(String url, int page);
    
    /**
     * Navigates back to the previous opened URL
     */
    void goBackward();
    
    /**
     * Navigates forward to the next opened URL
     */
    void goForward();
    
    /**
     * Reloads the current web page
     */
    void reload();
    
    /**
     * Stops the opening of the current URL
     */
    void stop();
    
    /**
     * Resizes the browser view;
     * 
     */
    void resize(int width, int height, int dx, int dy);
    
    /**
     * Shifts the vertical view position in the browser
     * 
     * @param y the position where to place the top of the browser visible content
     */
    void setViewedContentTopPos(int y);
    
    /**
     * Hides the browser's view
     * 
     * @param animate <code>true</code> if animation should be run before hiding
     *                and <code>false</code> otherwise
     * @param duration in millis the this animation should last
     * 
     */
    void hideBrowserWindow(boolean animate, long duration);
    
    /**
     * Shows the browser's view
     */
    void showBrowserWindow();
    
    /**
     * Shows the browser's view
     * 
     * @param animationDuration the duration of the animation
     */
    void showBrowserWindow(long animationDuration);
    
    /**
     * Checks whether the browser is currently visible
     */
    boolean isVisible();
    
    /**
     * Takes a snapshot of the current browser view.
     * 
     * @return The snapshot as byte array
     */
    byte[] getSnapshot();

    /**
     * Sets the zoom level of the browser view.
     * 
     * @param level the zoom level
     */
    void setZoomLevel(int level);
    
    /**
     * Gets the available bookmarks.
     * 
     * @return the bookmarks available
     */
    BookmarkInfo[] getBookmarks();
    
    /**
     * Adds a listener for browser events.
     * 
     * @param listener the browser events listener
     */
    void setBrowserListener(BrowserListener listener);
    
    /**
     * Adds a listener for dp events.
     * 
     * @param listener the browser events listener
     */
    void setDpListener(BrowserDpListener listener);
    
    /**
     * Quits the browser.
     */
    void quit();
}
