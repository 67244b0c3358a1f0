/*
 * Keeps a display settings entry available while a matching configuration service exists. start
 * builds the filter and opens a tracker with this class as its customizer. Each tracked
 * CPConfigurable gets a new SettingsProvider, built with a localizer taken from the shell
 * application. On removal the provider is closed and the service released, so stop, by closing the
 * tracker, tears everything down.
 */
package com.zennotec.cp.impl.gui.display;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.sys.config.CPConfigurable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements BundleActivator, ServiceTrackerCustomizer {

	private BundleContext bc;
	private SettingsProvider settingsProvider;
	
	//the tracker tracks and stores instances of CPConfigurable service with filter:
	//(&(objectClass=com.zennotec.cp.sys.config.CPConfigurable)(appType=CP-DSPL))
	private ServiceTracker configTracker;
	private static final String DISPLAY_CONFIG_FILTER = "(&(objectClass=" + CPConfigurable.class.getName() + ")(appType=" + DisplaySettings.DIPLAY_APP_TYPE + "))";

	public void start(BundleContext bc) throws Exception {
		this.bc = bc;
		final Filter filter = bc.createFilter(DISPLAY_CONFIG_FILTER);
		// Passing this routes the tracker's add, modify and remove callbacks to the methods below.
		configTracker = new ServiceTracker(bc, filter, this);
		// Opening also calls addingService for matching services that were registered before
		// start.
		configTracker.open();
	}

	public void stop(BundleContext bc) throws Exception {
		// Closing calls removedService for each service still tracked, which unregisters the
		// provider.
		configTracker.close();
		configTracker = null;
	}

	/* Propagate service instance to settings panel creation method. */
	public Object addingService(ServiceReference reference) {
		CPConfigurable config = (CPConfigurable) bc.getService(reference);
		settingsProvider = new SettingsProvider(bc, config, getLocalizer());
		// Returning the config makes the tracker track it and pass it back to removedService.
		return config;
	}
	
	public void modifiedService(ServiceReference reference, Object service) {
	}

	public void removedService(ServiceReference reference, Object service) {
		settingsProvider.close();
		settingsProvider = null;
		// Balances the getService call made in addingService.
		bc.ungetService(reference);
	}
	
	/* Establish the localizer. */
	private ApplicationLocalizer getLocalizer() {
		final ServiceReference reference = bc.getServiceReference(ApplicationManager.class.getName());
		final ApplicationManager appMan = (ApplicationManager) bc.getService(reference);
		final ApplicationService service = appMan.getApplication("CP-SHELL", -1);
		final ApplicationLocalizer localizer = service.getLocalizer();
		// Only the manager reference is released; the localizer stays in use by the provider.
		bc.ungetService(reference);
		return localizer;
	}

}
