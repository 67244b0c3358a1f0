package com.zennotec.cp.sys.browser;

import com.zennotec.cp.sys.config.CPConfigurable;

/**
 * The client interface through which <code>BrowserWrapperImpl</code>
 * calls back into the browser component.
 */
public interface BrowserService {
    /**
	 * The browser core keeps the plug in's status,
	 * with this method it updates the status variable of the <code>Browser</code>
	 * @param status The current loading status of the page
	 */
    void loadingStatus(final int status);
    /**
	 * This method should be triggered when the browser core starts to load some content.
	 */
    void loadingStarted();
    /**
	 * Notifies the browser core that content loading had finished.
	 */
    void loadingFinished(final boolean success);
    /**
	 * Informs the browser core of a change in the page title so its browser window title will be updated.
	 * @param title The new title.
	 */
    void pageTitleChanged(final String title);
    /**
	 * Notifies the browser core whether the Back button should be enabled.
	 */
    void backwardEnabled(final boolean on);
    /**
	 * Notifies the browser core whether the Forward button should be enabled.
	 */
    void forwardEnabled(final boolean on);
    /**
	 * Handles a page size update event by changing the maximal size of the scroll.
	 * @param size The updated page size.
	 */
    void pageSizeChanged(final int size);
    /**
	 * Handles a page position change event (scrolled) by changing the position of the scroll panel.
	 * @param pos The new scroll position.
	 */
    void pagePositionChanged(final int pos);
    /**
	 * Notifies the browser core that a double click has occured.
	 */
    void handleDoubleClick();    
    /**
	 * Handles an error from the browser plugin.
	 */
    void browserError(final String msg);
    /**
     * Get the <code>CPConfigurable</code> instance which
     * represent the configuration of the application.
     *
     * @see CPConfigurable
     */
    CPConfigurable getApplicationConfiguration();
	/**
	 * Gets the value of a browsing property.
	 * @param property the property key
	 * @return the property value
	 */
    Object getBrowsingProperty(final String property);

    /**
     * Set reference to the <code>BrowserWrapper</code>
     *
     * @param browserWrapper the wrapper
     */
    void setBrowserWrapper(final BrowserWrapper browserWrapper);
}
