package com.zennotec.cp.app.browser.impl;

import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KFullScreenApplication;
import com.zennotec.cp.app.browser.impl.activator.Activator;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;

/**
 * This class is interface between the bookmark view and its wrapper. The
 * wrapper sends requests to the <code>BookmarksApplication</code> which passes
 * them to the <code>ViewManager</code> and in the end to the bookmark view.
 *
 */
public class BookmarksApplication extends KFullScreenApplication {

	/** the manager to handle with view specific tasks */
	private ViewManager manager;

	/** the activator to share resources */
	private final Activator activator;

	/** browser application wrapper */
	private ApplicationWrapper browserWrapper;

	/**
	 * Flag indicating weather the screen saver should be suppressed. Default
	 * value is false.
	 */
	private boolean isScreenSaverSuppressed;

	/**
	 * Creates new instance of BookmarksApplication.
	 * 
	 * @param appType
	 *            the unique application identifier
	 * @param activator
	 *            the activator for this application
	 */
	public BookmarksApplication(final String appType, final Activator activator) {
		super(appType);
		this.activator = activator;
	}

	/**
	 * Called by the wrapper if a DP request occurs. Use this method to call
	 * desired actions in the View Manager by using the passed <code>dpId</code>
	 * 
	 * @param dpId
	 *            the DP identifier to get an action from
	 * @param value
	 *            the value to pass to the View Manager
	 */
	public void handleRequest(final int dpId, final Object value) {

		// View calls must run on the GUI thread; from other threads the work is queued with
		// invokeLater.
		boolean isEDT = PGUIUtilities.isEventDispatchThread();
		if (isEDT) {
			// we are in the PGUI thread
			if (ViewManager.isDisposed) {
				return;
			}

			// dispatch the DP with the information we got
			dispatchDP(dpId);

		} // end dispatching in current thread

		else { // invoke later in the PGUI thread
			PGUIUtilities.invokeLater(new Runnable() {
				public void run() {
					// the ViewManager may be disposed meanwhile; then
					// don't do anything
					if (ViewManager.isDisposed) {
						return;
					}

					// dispatch the DP with the information we got
					dispatchDP(dpId);
				}
			});
		}
	}

	/**
	 * This method works as supportive method for dispatching DPs. On this way
	 * we can omit real DP dispatching in gui thread.
	 * 
	 * @param dpId
	 *            the DP identifier to get an action from
	 */
	private void dispatchDP(final int dpId) {

		// "open a link" request
		if (dpId >= 0 && dpId < 20) {

			// open the desired bookmark
			manager.openPage(dpId);

		} else if (dpId == 20) { // "reload" request

			// reload the current page in the view
			manager.reloadPage();
		}
		// we are not interested in others requests
	}

	/**
	 * This method is called before shutdown.
	 * 
	 * @return always null because we have nothing to save
	 */
	public StateNode getState() {
		return null;
	}

	/**
	 * Gets the unique name for this application instance.
	 * 
	 * @return the name
	 */
	public String getName() {
		return "Bookmarks";
	}

	/**
	 * Gets the graphical component of this application.
	 * 
	 * @return the graphical component.
	 */
	public PComponent getUI() {
		// This returns null until init has set the manager.
		return manager.getWebBrowserComponent();
	}

	/**
	 * Initializes the application. Sets the UI from the ViewManager.
	 */
	public void init() {
		try {

			// The browser wrapper is activated before the view is built, presumably so the browser
			// service is there when the view needs it.
			browserWrapper = activator.getBrowserWrapper();
			if (browserWrapper != null) {
				browserWrapper.activate();
			}

			// load the view manager
			manager = ViewManager.getManager();

			// initialize the browser view with this application as
			// communicator
			manager.initBookmarksView(this);

		} catch (final Exception e) {
			// If init fails it is only logged, so manager can stay null and later deactivate or
			// getUI calls would fail on it.
			Logger.error("", e);
		}
	}

	/**
	 * Activates the application.
	 */
	public void activate() {
	}

	/**
	 * Deactivates the application.
	 */
	public void deactivate() {
		if (Logger.isDebugOn()) {
			Logger.debug("deactivate bookmarks app");
		}

		if (browserWrapper != null) {
			browserWrapper.deactivate();
			browserWrapper = null;
		}

		// manager stays null if init failed, in which case this call throws.
		manager.deactivate();
	}

	/**
	 * Saves a changed configuration property via the bookmarks wrapper.
	 * 
	 * @param arrKey
	 *            the key tree. e.g. arrKey[0]/arrKey[1]/arrKey[2]
	 * @param key
	 *            the key to save this into
	 * @param value
	 *            the value
	 */
	public void saveConfigProperty(final String[] arrKey, final String key,
			final Object value) {
		final ApplicationWrapper bookmarksWrapper = activator
				.getBookmarksWrapper();

		// ups, we have no wrapper => just set the new property
		if (bookmarksWrapper == null) {
			super.setProperty(arrKey, key, value);
			return;
		}

		// finally save the new property
		bookmarksWrapper.saveConfigProperty(arrKey, key, value);
	}

	/**
	 * Optional method from Application Model.
	 * 
	 * @return <code>true</code>, if the screen saver should be suppressed by
	 *         the screen saver service while this application is active.
	 */
	public boolean isScreenSaverSuppressed() {
		return isScreenSaverSuppressed;
	}

	/**
	 * Sets the flag indicating weather the screen saver should be suppressed
	 * when this application is active.
	 * 
	 * @param isScreenSaverSuppressed
	 *            - the new value of the flag
	 */
	public void setScreenSaverSuppressed(boolean isScreenSaverSuppressed) {
		this.isScreenSaverSuppressed = isScreenSaverSuppressed;
	}

}
