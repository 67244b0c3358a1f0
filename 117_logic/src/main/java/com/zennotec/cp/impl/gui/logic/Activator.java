/*
 * Makes the bundle's logic services reachable and keeps its settings page in step with them. A
 * ServiceTracker follows the CP-LOGIC configurable whose appId is -1 and any resource provider. It
 * stores them in static fields, and getLogicHandler and getResource read those fields for the rest
 * of the bundle. The class also registers itself as an EventHandler for the config and update
 * topics. When the logic handler appears or disappears, or a matching event arrives,
 * manageSettingsPage registers the shared LogicSettingsEntry as a SingleEntry service if the
 * handler has a non-null config, and unregisters it otherwise. stop closes the tracker, destroys
 * the entry and drops both registrations.
 */
package com.zennotec.cp.impl.gui.logic;

import com.zennotec.cp.app.logic.LogicHandler;
import com.zennotec.cp.gui.settings.SingleEntry;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zalnoren.util.resprovider.ResourceProvider;

import java.util.Dictionary;
import java.util.Properties;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements BundleActivator, ServiceTrackerCustomizer,
		EventHandler {
	// filter: the single CP-LOGIC configurable or any resource provider
	private static final String FILTER = "(|(&("
			+ Constants.OBJECTCLASS
			+ "=" + CPConfigurable.class.getName() + ")"
			+ "(" + "appType"
			+ "=" + "CP-LOGIC" + ")"
			+ "(" + "appId"
			+ "=" + "-1"
			+ "))"
			+ "(" + Constants.OBJECTCLASS
			+ "=" + ResourceProvider.class.getName()
			+ ")"
			+ ")"
	;

	// topics
	private static final String[] EVENT_TOPICS = new String[] {
			"com/zennotec/config/CP-LOGIC", "com/zennotec/update" };
	/**
	 * Passed to the resource provider as the resource type, and also used as the lock in
	 * getResource.
	 */
	private static String[] resourceType = new String[] { "CP-LOGIC" };

	/**
	 * Set and cleared only by the tracker callbacks, so it stays null while no logic service is
	 * tracked.
	 */
	private static LogicHandler logicHandler;
	private static ResourceProvider resourceProvider;

	private ServiceTracker tracker;
	private BundleContext context;
	private LogicSettingsEntry logicSettingsProvider;
	private ServiceRegistration settingsPageRegistration;
	private ServiceRegistration eventHandlerRegistration;

	// bundle activator methods
	public void start(BundleContext context) throws Exception {
		// Kept because the tracker callbacks and the register methods use the context after start
		// returns.
		this.context = context;

		// The same entry object is reused for every registration of the settings page.
		this.logicSettingsProvider = new LogicSettingsEntry();
		// The entry must already exist here, because opening the tracker can call addingService at
		// once, and that may register the entry.
		this.tracker = new ServiceTracker(context, context.createFilter(FILTER),
				this);
		this.tracker.open();
		this.registerEventHandler();
	}

	public void stop(BundleContext context) throws Exception {
		// The null checks let stop run after a start that failed partway.
		if (this.tracker != null) {
			this.tracker.close();
			this.tracker = null;
		}

		if (this.logicSettingsProvider != null) {
			this.logicSettingsProvider.destroy();
			this.logicSettingsProvider = null;
		}

		this.unregisterSettingsPage();
		this.unregisterEventHandler();
	}

	// event handler methods
	public void handleEvent(Event event) {
		String topic = event.getTopic();
		if ("com/zennotec/update".equals(topic)) {
			// Events without an id property are ignored.
			Integer eventType = (Integer) event.getProperty("id");
			if (eventType == null)
				return; // bad event format
			// Only update id 2 triggers a recheck, and other ids are dropped. Any other topic can
			// only be the config topic, because only these two topics are subscribed.
			if (eventType.intValue() == 2) {
				// update event of type 2 - re-check the settings page
				this.manageSettingsPage();
			}
		} else
			// this is configuration modified event - re-check the settings page
			this.manageSettingsPage();
	}

	// service customizer methods
	public Object addingService(ServiceReference reference) {
		// get service
		Object service = this.context.getService(reference);
		// A service that implements both interfaces is treated only as the logic handler.
		if (service instanceof LogicHandler) {
			// set the new logic handler
			logicHandler = (LogicHandler) service;
			this.manageSettingsPage();
		} else if (service instanceof ResourceProvider)
			resourceProvider = (ResourceProvider) service;

		// Returning the service makes the tracker keep it and pass it back to removedService.
		return service;
	}

	public void modifiedService(ServiceReference reference, Object service) {
		;
	}

	public void removedService(ServiceReference reference, Object service) {
		if (service instanceof LogicHandler) {
			logicHandler = null;
			this.manageSettingsPage();
		} else if (service instanceof ResourceProvider)
			resourceProvider = null;
	}

	// UI methods
	public void manageSettingsPage() {
		// With a handler that has a config the page is registered or refreshed. With a handler
		// whose config is null, or with no handler, the page is removed.
		if (Activator.logicHandler != null) {
			// The cast matches the filter, which selects this service by the CPConfigurable
			// interface.
			ConfigNode config = ((CPConfigurable)Activator.logicHandler).getConfig();
			if (config != null)
				// register/update the settings page
				this.registerSettingsPage();
			else
				// unregister the settings page
				this.unregisterSettingsPage();
		} else
			// unregister the settings page
			this.unregisterSettingsPage();
	}

	// -- page control

	private void registerSettingsPage() {
		// Unregistering first means repeated calls replace the registration, so there is never
		// more than one.
		this.unregisterSettingsPage();

		// register the settings page as a service
		this.settingsPageRegistration = this.context.registerService(
				SingleEntry.class.getName(), this.logicSettingsProvider, null);
	}

	private void unregisterSettingsPage() {
		if (this.settingsPageRegistration != null) {
			this.settingsPageRegistration.unregister();
			this.settingsPageRegistration = null;
		}
	}

	// -- event handler control

	private void registerEventHandler() {
		this.unregisterEventHandler();

		// register event handler
		Properties props = new Properties();
		// The handler is subscribed only to the two topics in EVENT_TOPICS.
		props.put(EventConstants.EVENT_TOPIC, Activator.EVENT_TOPICS);

		// Properties extends Hashtable and so is a Dictionary, which registerService takes.
		this.eventHandlerRegistration = this.context.registerService(
				EventHandler.class.getName(), this, (Dictionary) props);
	}

	private void unregisterEventHandler() {
		if (this.eventHandlerRegistration != null) {
			this.eventHandlerRegistration.unregister();
			this.eventHandlerRegistration = null;
		}
	}

	// API
	public static LogicHandler getLogicHandler() {
		return logicHandler;
	}

	public static String getResource(String key) {
		return getResource(key, null);
	}

	public static String getResource(String key, Object[] params) {
		// Calls to getString are serialized on the shared array, and the result is null while no
		// provider is tracked.
		synchronized (resourceType) {
			if (resourceProvider != null)
				return resourceProvider.getString(resourceType, key, params);
		}
		return null;
	}
}
