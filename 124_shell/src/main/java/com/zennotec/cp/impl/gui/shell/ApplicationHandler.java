package com.zennotec.cp.impl.gui.shell;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.guimodel.ApplicationListener;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.osgi.framework.Filter;

/**
 * Shell application listeners are notified of new and deleting applications via
 * this helper class. It is possible to configure the listeners to only be
 * notified if a service property matches a filter. (Same filters as from
 * BundleContext.)
 */
public class ApplicationHandler implements ApplicationListener {

	/**
	 * Lazily created singleton; dispose() clears it so the next getInstance() call builds a fresh
	 * handler with an empty listener list.
	 */
	private static ApplicationHandler handler = null;
	private List applicationListeners = new LinkedList();

	private ApplicationHandler() {
	}

	public static ApplicationHandler getInstance() {
		if (handler == null) {
			handler = new ApplicationHandler();
		}

		return handler;
	}

	public void dispose() {
		if (applicationListeners != null) {
			applicationListeners.clear();
			applicationListeners = null;
		}
		// After dispose() this instance has no list, so add, remove and notify calls on it fail;
		// callers must fetch a new instance.
		handler = null;
	}

	/**
	 * Adds the specified application listener to receive notifications of new
	 * and deleting applications that match the filter. The filter may be null
	 * to always be notified.
	 */
	public void addApplicationListener(
			final ApplicationListener al,
			final String filter) {
		// Adding, removing and notifying all lock the same list, so a listener cannot be added or
		// removed while a notification is running.
		synchronized (applicationListeners) {
			applicationListeners.add(new ApplicationListenerData(al, filter));
		}
	}

	/**
	 * Removes the specified application listener from the receiver.
	 */
	public void removeApplicationListener(final ApplicationListener al) {
		synchronized (applicationListeners) {
			// Walks backwards so that removing by index does not skip the next entry; every
			// registration of the same listener is removed, compared by identity.
			for (int i = applicationListeners.size() - 1; i >= 0; --i) {
				final ApplicationListenerData ald =
						(ApplicationListenerData) applicationListeners.get(i);
				if (ald.listener == al) {
					applicationListeners.remove(i);
				}
			}
		}
	}

	/**
	 * Notifies all of the application listeners with the specified app service.
	 */
	private void notifyListeners(
			final ApplicationService appService,
			final boolean newApp) {
		synchronized (applicationListeners) {
			final Iterator it = new LinkedList(applicationListeners).iterator();
			while (it.hasNext()) {
				final ApplicationListenerData ald =
						(ApplicationListenerData) it.next();
				// A null filter matches every application; otherwise the filter is tested against
				// a fresh dictionary built for each listener.
				if ((ald.filter == null) || ald.filter.match(
						ApplicationHandler.getServiceProps(appService))) {
					if (newApp) {
						ald.listener.applicationCreated(appService);
					} else {
						ald.listener.applicationDeleting(appService);
					}
				}
			}
		}
	}

	/**
	 * Creates the service properties for the specified application.
	 */
	private static Dictionary getServiceProps(
			final ApplicationService appService) {
		// Only two keys are set, so filters can test only appType and appId, for example
		// "(appType=CP-CAM)"; the service must be a DefaultCPConfigurable or the cast throws.
		final Dictionary props = new Hashtable(4);

		props.put(
				"appType",
				((DefaultCPConfigurable) appService).getType());
		props.put(
				"appId",
				new Integer(((DefaultCPConfigurable) appService).getInstanceId()));

		return props;
	}

	/**
	 * @see ApplicationListener#applicationCreated(ApplicationService)
	 */
	public void applicationCreated(final ApplicationService appService) {
		notifyListeners(appService, true);
	}

	/**
	 * @see ApplicationListener#applicationDeleting(ApplicationService)
	 */
	public void applicationDeleting(final ApplicationService appService) {
		notifyListeners(appService, false);
	}

	/**
	 * Data associated with the application listeners.
	 */
	private static class ApplicationListenerData {

		private ApplicationListener listener;
		private Filter filter;

		private ApplicationListenerData(
				final ApplicationListener listener,
				final String filterString) {
			this.listener = listener;
			// The filter string is parsed once, at registration, so a malformed filter fails in
			// addApplicationListener rather than during notification.
			this.filter = filterString != null
						  ? Activator.getFilter(filterString)
						  : null;
		}
	}
}
