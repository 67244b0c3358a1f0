package com.zennotec.cp.app.browser.impl;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.browser.impl.activator.Activator;
import com.zennotec.cp.app.browser.impl.bookmark.BookmarkItem;
import com.zennotec.cp.app.browser.impl.bookmark.BookmarkManager;
import com.zennotec.cp.app.browser.impl.bookmark.IconManager;
import com.zennotec.cp.app.browser.impl.bookmark.task.GetAllBookmarksIconsTask;
import com.zennotec.cp.app.browser.impl.bookmark.task.GetBookmarkIconTask;
import com.zennotec.cp.sys.config.CPConfigManager;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DPListener;
import com.zalnoren.mgui.PGUIUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * This class is wrapper for BookmarksApplication.
 *
 */
public class BookmarksAppWrapper extends ApplicationWrapper implements
		EventHandler, FrameworkListener {

	/** bundle context */
	private BundleContext bc;

	/** net event handler */
	private ServiceRegistration netEventHandlerReg;

	/** application event handler */
	private ServiceRegistration appEventHandlerReg;

	/** list of bookmark URLs */
	private List bookmarks;

	/** flag indicating weather the app is waiting for network up event */
	private boolean isWaitingForNetUp;

	/**
	 * Creates new wrapper
	 *
	 * @param appType
	 *            the unique application id
	 * @param appId
	 *            the packet application id, or -1 if there is no packet app
	 * @param factory
	 *            the application factory which manages this wrapper
	 */
	public BookmarksAppWrapper(final String appType, final int appId,
			final ApplicationFactory factory) {
		super(appType, appId, factory);
	}

	/**
	 * Handles request to the application.
	 *
	 * @param dpId
	 *            the request id
	 * @param value
	 *            the request value
	 */
	public void handleRequest(final int dpId, final Object value) {

		if (Logger.isDebugOn()) {
			Logger.debug("handle request: " + dpId + " : " + value);
		}

		// extract the request value
		boolean realValue = false;
		// A Boolean or a non-zero Number counts as a request; any other type, including null,
		// leaves the value false and the request is dropped.
		if (value instanceof Boolean) {
			realValue = ((Boolean) value).booleanValue();
		} else if (value instanceof Number) {
			realValue = (((Number) value).intValue() != 0);
		}

		// process request if true
		if (realValue == false) {
			return;
		}

		// "open a link" request
		if (dpId >= 0 && dpId < 20) {

			// Ids 0 to 19 open bookmark slots, so the bookmarks view is brought up first to give
			// the page somewhere to appear.
			if (!Activator.isBookmarksShown()) {
				Activator.showBookmarks();

				if (Logger.isDebugOn()) {
					Logger.debug("show bookmarks application");
				}
			}

			((DPListener) super.realApp).handleRequest(dpId, value);

		} else if (dpId == 20) { // "reload" request

			// if bookmarks are not shown we have nothing to reload
			if (!Activator.isBookmarksShown()) {
				return;
			}

			((DPListener) super.realApp).handleRequest(dpId, value);

		}
	}

	/**
	 * Sets bundle context for this wrapper.
	 *
	 * @param bc
	 *            the bundle context of this wrapper
	 */
	public void setBundleContext(final BundleContext bc) {
		this.bc = bc;
		super.setBundleContext(bc);

		if (Logger.isDebugOn()) {
			Logger.debug("set bc in wrapper");
		}

		// if wrapper is fully activated
		if (super.root != null) {
			initBookmarkIcons();
			checkConfig();
		}
	}

	/**
	 * Sets configuration node for wrapped application.
	 *
	 * @param node
	 *            the configuration node
	 */
	public void setConfig(final ConfigNode node) {

		super.setConfig(node);

		if (Logger.isDebugOn()) {
			Logger.debug("set config in wrapper");
		}

		// only while the system is updating and there is a new configuration
		if (node != null && isSystemUpdating()) {
			initBookmarkIcons();
			addApplicationListener();
		}

	}

	/**
	 * Checks configuration, and pass the next action (download/show/delete
	 * bookmarks).
	 */
	private void checkConfig() {
		// Any earlier wait is dropped, because the next step decides again whether a network-up
		// event is needed.
		isWaitingForNetUp = false;

		/*
		 * If the user is in the middle of the update -> don't check the
		 * configuration.
		 *
		 * If the applications "CP-BOOKMARKS" and "CP-WEB" both exist we
		 * assume that there is no update running.
		 */
		if (Activator.getApplication("CP-BOOKMARKS", -1) != null
				&& Activator.getApplication("CP-WEB", -1) != null) {
			// the user is not in the middle of update
			checkConfigForDedicatedMode();
		} else {
			// the user is most probably in the middle of the update
			addApplicationListener();
		}

	}

	/**
	 * Checks configuration for dedicated mode. If dedicated mode is on,
	 * initializes the kiosk in dedicated mode.
	 */
	private void checkConfigForDedicatedMode() {
		ApplicationWrapper currentApp = Activator.getCurrentApplication();

		// there is no current app => we can't show dedicated kiosk mode
		if (currentApp == null) {
			addFrameworkListener();
			return;
		}

		// read the dedicated kiosk mode flag
		boolean dedicatedMode = getBoolean("DEDICATED_KIOSK_MODE", false);

		if (dedicatedMode) {

			// get the dedicated kiosk bookmark
			final byte index = getByte("DEDICATED_KIOSK_MODE_BOOKMARK", (byte) 1);

			// first of all we need to show the bookmarks
			if (!Activator.isBookmarksShown()) {
				Activator.showBookmarks();
			}
		
			boolean isEDT = PGUIUtilities.isEventDispatchThread();
			// The view has to be changed on the GUI thread, so calls from other threads are queued
			// with invokeLater.
			if (isEDT) {
				// if we are in the gui thread then just do the work
				if (ViewManager.isDisposed) {
					return;
				}

				// now initialize the dedicated kiosk mode
				ViewManager.getManager().showDedicatedKioskMode(index);
			} else {
				// initialize the dedicated kiosk mode in the
				// gui thread of the platform
				PGUIUtilities.invokeLater(new Runnable() {
					public void run() {
						// just do the work
						if (ViewManager.isDisposed) {
							return;
						}

						// now initialize the dedicated kiosk mode
						ViewManager.getManager().showDedicatedKioskMode(index);
					}
				});
			}
		} /* END OF dedicated kiosk mode initialization */
	}

	/**
	 * Adds network listener.
	 */
	private synchronized void addNetworkListener() {

		// delete old network event handler service
		removeNetworkListener();

		if (Logger.isDebugOn()) {
			Logger.debug("add network listener");
		}

		final String[] topics = new String[] { "com/zennotec/fwh/lan-up",
				"com/zennotec/fwh/wlan-up" };
		if (Logger.isDebugOn()) {
			Logger.debug("for topics: ");
			for (int i = 0; i < topics.length; i++) {
				Logger.debug("\t" + topics[i]);
			}
		}

		final Hashtable serviceProps = new Hashtable(2);
		serviceProps.put(EventConstants.EVENT_TOPIC, topics);
		netEventHandlerReg = this.bc.registerService(EventHandler.class
				.getName(), this, serviceProps);
	}

	/**
	 * Adds application listener
	 */
	private synchronized void addApplicationListener() {

		// delete old event handler service
		removeApplicationListener();

		if (Logger.isDebugOn()) {
			Logger.debug("add application listener");
		}

		// add application topics
		String[] topics = null;
		// During an update only the update-finished event matters; otherwise the wrapper waits for
		// the web and bookmarks applications to start.
		if (isSystemUpdating()) {
			// subscribe only for updater
			topics = new String[] { "com/zennotec/update" };
		} else {
			topics = new String[] { "com/zennotec/app/CP-WEB",
					"com/zennotec/app/CP-BOOKMARKS" };
		}

		if (Logger.isDebugOn()) {
			Logger.debug("for topics: ");
			for (int i = 0; i < topics.length; i++) {
				Logger.debug("\t" + topics[i]);
			}
		}

		// creates the service properties
		final Hashtable serviceProps = new Hashtable(2);
		serviceProps.put(EventConstants.EVENT_TOPIC, topics);
		appEventHandlerReg = this.bc.registerService(EventHandler.class
				.getName(), this, serviceProps);
	}

	/**
	 * Adds framework listener
	 */
	private synchronized void addFrameworkListener() {
		if (Logger.isDebugOn()) {
			Logger.debug("add framework listener");
		}

		// delete framework listener if any
		removeFrameworkListener();

		// add framework listener
		this.bc.addFrameworkListener(this);
	}

	/**
	 * Removes network listener.
	 */
	private void removeNetworkListener() {
		if (Logger.isDebugOn()) {
			Logger.debug("remove network listener");
		}
		if (netEventHandlerReg != null) {
			netEventHandlerReg.unregister();
			netEventHandlerReg = null;
		}
	}

	/**
	 * Removes application listener
	 */
	private void removeApplicationListener() {
		if (Logger.isDebugOn()) {
			Logger.debug("remove application listener");
		}
		if (appEventHandlerReg != null) {
			appEventHandlerReg.unregister();
			appEventHandlerReg = null;
		}
	}

	/**
	 * Removes framework listener
	 */
	private void removeFrameworkListener() {
		if (Logger.isDebugOn()) {
			Logger.debug("remove framework listener");
		}
		this.bc.removeFrameworkListener(this);
	}

	/**
	 * Deletes the wrapper database and cleans up icons and listeners.
	 */
	public void deleteDB() {
		if (Logger.isDebugOn()) {
			Logger.debug("delete wrapper db");
		}

		super.deleteDB();

		// do cleanup
		isWaitingForNetUp = false;
		deleteBookmarkIcons();
		removeNetworkListener();
		removeApplicationListener();
		removeFrameworkListener();
	}

	/**
	 * Gets all bookmarks with changed URLs and return them in boolean array
	 *
	 * @return boolean array with changed bookmarks
	 */
	private boolean[] getChangedBookmarks() {

		ConfigNode root = super.getConfig();

		if (root == null) {
			throw new IllegalStateException();
		}

		// Room for 20 slots, matching BOOKMARK1 to BOOKMARK20 and the request ids 0 to 19.
		boolean[] changedBookmarks = new boolean[20];

		// All bookmarks are changed by default (by doing this we won't miss a
		// new bookmark).
		Arrays.fill(changedBookmarks, true);

		// if this is first update after freshly started system
		if (bookmarks == null || bookmarks.size() == 0) {
			return changedBookmarks;
		}

		for (int index = 0; index < 20; index++) {
			ConfigNode bookmark = super.getConfig().getChild(
					"BOOKMARK" + (index + 1));

			// we have no current bookmark => we are finished with updating
			if (bookmark == null) {
				break;
			}

			// this is for sure a new bookmark
			if (index >= bookmarks.size()) {
				return changedBookmarks;
			}

			String url = (String) bookmark.getProperty("URL");
			// A null URL leaves the slot marked as changed.
			if (url == null) {
				continue;
			}

			// URLs are the same, save it
			if (url.equals(bookmarks.get(index))) {
				changedBookmarks[index] = false;
			}
		}

		return changedBookmarks;

	}

	/**
	 * Updates (as need) all icons which bookmark URL changed.
	 *
	 * @param changedBookmarks
	 *            boolean array with the changed flag of each bookmark
	 */
	private void updateChangedIcons(final boolean[] changedBookmarks) {
		if (Logger.isDebugOn()) {
			Logger.debug("update changed bookmarks");
		}

		// for each changed bookmark
		for (int w = 1; w <= 20; w++) {

			if (!changedBookmarks[w - 1]) // this bookmark is not changed
			{
				continue;
			}

			ConfigNode bookmark = super.getConfig()
					.getChild("BOOKMARK" + w);

			// we have no current bookmark => we are finished with updating
			if (bookmark == null) {
				// remove unnecessary bookmarks from list of old bookmarks
				while (bookmarks.size() > w - 1) {
					bookmarks.remove(w - 1);
				}
				return;
			}

			// get the current bookmark URL
			String url = (String) bookmark.getProperty("URL");

			// remove old icon
			IconManager.removeOldIcon(w);

			// now get the bookmark icon
			BookmarkItem bookmarkItem = BookmarkManager.getManager()
					.getBookmark(url, w);

			// if we have no bookmark download the icon, otherwise we have it
			GetBookmarkIconTask task = null;
			if (bookmarkItem == null) {
				task = new GetBookmarkIconTask(url, w);
			} else {
				task = new GetBookmarkIconTask(bookmarkItem);
			}

			// schedule this task
			Activator.getTaskManager().addNetworkTask(task);

			// save the current bookmark URL
			if (bookmarks.size() > w - 1) {
				bookmarks.remove(w - 1);
				bookmarks.add(w - 1, url);
			} else {
				bookmarks.add(url);
			}
		}
	}

	/**
	 * Called if a change in the application configuration occurs (Sub-NodeSet).
	 * This method updates the icons of changed bookmarks.
	 */
	protected synchronized void configurationUpdated() {
		if (Logger.isDebugOn()) {
			Logger.debug("configuration updated");
		}

		// check if we have bookmarks and network access
		if (Activator.hasNetworkAccess() && bookmarks != null) {
			boolean[] changedBookmarks = getChangedBookmarks();
			updateChangedIcons(changedBookmarks);
		}

		super.configurationUpdated();
	}

	/**
	 * Disposes this wrapper dereferencing all references.
	 */
	public synchronized void dispose() {
		if (Logger.isDebugOn()) {
			Logger.debug("dispose wrapper");
		}

		// do cleanup
		deleteBookmarkIcons();
		removeNetworkListener();
		removeApplicationListener();
		removeFrameworkListener();
		isWaitingForNetUp = false;

		if (bookmarks != null) {
			bookmarks.clear();
			bookmarks = null;
		}

		super.dispose();
	}

	/**
	 * Initializes bookmark icons. Downloads the icons and, if there is no
	 * network access, waits for the network to come up.
	 */
	private void initBookmarkIcons() {

		// download the icon
		downloadIcons();

		// only when we don't have network access
		if (!Activator.hasNetworkAccess()) {
			addNetworkListener();
		}
	}

	/**
	 * Downloads the icons for all the bookmark URLs.
	 */
	private void downloadIcons() {
		if (Logger.isDebugOn()) {
			Logger.debug("download icons for bookmarks");
		}

		// initialize the bookmarks list
		if (bookmarks == null) {
			// Slots are filled in order and the loop stops at the first missing BOOKMARKn, so list
			// index i always holds slot i+1.
			bookmarks = new ArrayList(5);
		} else {
			bookmarks.clear();
		}

		for (int i = 1; i <= 20; i++) {
			final ConfigNode bookmark = super.getConfig().getChild(
					"BOOKMARK" + i);

			// we have no current bookmark => we are finished with downloading
			if (bookmark == null) {
				break;
			}

			final String url = (String) bookmark.getProperty("URL");

			// now register this URL to bookmarks
			bookmarks.add(url);
		}

		// extract all bookmarks from the list
		final String[] theBookmarkURLs = new String[bookmarks.size()];
		bookmarks.toArray(theBookmarkURLs);
		Activator.getTaskManager().addNetworkTask(
				new GetAllBookmarksIconsTask(theBookmarkURLs));
	}

	/**
	 * Deletes icons from the application bookmarks
	 */
	private void deleteBookmarkIcons() {
		if (Logger.isDebugOn()) {
			Logger.debug("delete bookmarks icons");
		}

		// for all stored bookmarks
		for (int i = 1; i <= 20; i++) {
			final ConfigNode bookmark = super.getConfig().getChild(
					"BOOKMARK" + i);

			// we have no current bookmark => we are finished with deleting
			if (bookmark == null) {
				return;
			}

			// get the icon location
			final String iconLocation = BookmarkItem.getIconLocation(
					(String) bookmark.getProperty("URL"), i);
			if (iconLocation != null) {
				// delete the icon
				(new File(iconLocation)).delete();
			}
		}
	}

	/**
	 * Called by EventAdmin service on network up, application and update
	 * events.
	 *
	 * @param event
	 *            the event object
	 */
	public void handleEvent(final Event event) {
		if (Logger.isDebugOn()) {
			Logger.debug("handle event: " + event.getTopic());
		}

		// The network listener is removed on the first up event; the dedicated-mode check runs
		// only if one was deferred while waiting for the network.
		if ("com/zennotec/fwh/lan-up".equals(event.getTopic())
				|| "com/zennotec/fwh/wlan-up".equals(event.getTopic())) {
			removeNetworkListener();

			// check the configuration
			if (isWaitingForNetUp) {
				isWaitingForNetUp = false;
				checkConfigForDedicatedMode();
			}
		} else if (event.getTopic().equals("com/zennotec/app/CP-WEB")
				|| event.getTopic().equals("com/zennotec/app/CP-BOOKMARKS")) {

			// if both web and bookmarks are started
			if (Activator.getApplication("CP-BOOKMARKS", -1) != null
					&& Activator.getApplication("CP-WEB", -1) != null) {
				// the user is not in the update

				// do not receive now this event
				removeApplicationListener();

				if (Activator.hasNetworkAccess()) {
					checkConfigForDedicatedMode();
				} else {
					isWaitingForNetUp = true;
				}
			}
		} else if (event.getTopic().equals("com/zennotec/update")) {
			// The id is compared by reference, so it only matches if the event carries the same
			// object as the constant.
			if (event.getProperty("id") == CPConfigManager.UPDATE_FINISHED) {

				// do not receive this event any more
				removeApplicationListener();

				if (Activator.hasNetworkAccess()) {
					checkConfigForDedicatedMode();
				} else {
					isWaitingForNetUp = true;
				}
			}
		}

	}

	/**
	 * Called by framework on framework events; reacts on start level change.
	 */
	public void frameworkEvent(final FrameworkEvent event) {
		if (Logger.isDebugOn()) {
			Logger.debug("framework event: " + event.getType());
		}

		// Only a start level change counts as the signal that a current application may now exist;
		// other event types are ignored.
		if (event.getType() == FrameworkEvent.STARTLEVEL_CHANGED) {

			// we do not need to receive framework events any more
			removeFrameworkListener();

			if (Activator.hasNetworkAccess()) {
				// we have network access => the IP is up now
				checkConfigForDedicatedMode();
			} else {
				// we have to wait for the IP to be up
				isWaitingForNetUp = true;
			}
		}

	}
}
