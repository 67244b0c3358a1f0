/*
 * Wires the configuration bundle into the OSGi framework: on start it builds a
 * CPConfigManagerImpl, tracks ResourceProvider services and hands each one to that manager, and
 * registers itself as a ManagedService under the PID "bje.cpconfig". The CPConfigManager service
 * is published only after configuration admin first delivers a non-null property set to updated,
 * so clients never see a manager without properties. Stop undoes this, unregistering the public
 * service before releasing the manager.
 */
package com.zennotec.cp.impl.sys.config;

import com.zennotec.cp.sys.config.CPConfigManager;
import com.zalnoren.util.resprovider.ResourceProvider;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements BundleActivator, ManagedService, ServiceTrackerCustomizer {
	
	private CPConfigManagerImpl cpConfigManager = null;
	private ServiceRegistration cpConfigManagerReg = null; 
	private ServiceRegistration managedServiceReg = null;
	private BundleContext bc = null;
	private Logger logger = null;
	private ServiceTracker resourceProviderTracker;

	public void start(BundleContext bc) throws Exception {
		this.bc = bc;
		logger = new Logger(bc);

		// The manager must exist before the tracker opens, because opening it calls addingService
		// for providers already present, and that method writes into cpConfigManager.
		cpConfigManager = new CPConfigManagerImpl(bc);
		resourceProviderTracker = new ServiceTracker(
				bc, ResourceProvider.class.getName(), this);	
		resourceProviderTracker.open();
		// Runs after open() so that any ResourceProvider already registered has been handed to the
		// manager first.
		cpConfigManager.localizationUpdated();

		Dictionary props = new Hashtable(1, 1);
		props.put(Constants.SERVICE_PID, "bje.cpconfig");
		managedServiceReg = bc.registerService(ManagedService.class.getName(), this, props);
	}

	public void stop(BundleContext bc) throws Exception {

		// Unregistering first stops new clients from obtaining the manager before it is released
		// below.
		if (cpConfigManagerReg != null) {
			if (Logger.isDebugOn(2))
				Logger.debug(2, "Unregister CPConfigManager service!");
			
			cpConfigManagerReg.unregister();
			cpConfigManagerReg = null;
		}
		
		if (resourceProviderTracker != null) {
			resourceProviderTracker.close();
			resourceProviderTracker = null;
		}

		if (cpConfigManager != null) {
			cpConfigManager.release();
			cpConfigManager = null;
		}

		if (managedServiceReg != null) {
			managedServiceReg.unregister();
			managedServiceReg = null;
		}

		logger.close();
		logger = null;
	}

	/**
	 * A null dictionary means no configuration exists yet, so nothing is registered. Each non-null
	 * update pushes the properties into the manager, but the service is registered only once. Any
	 * failure is printed rather than rethrown, so configuration admin never receives a
	 * ConfigurationException from here.
	 */
	public void updated(Dictionary props) throws ConfigurationException {
		try {
			if (props != null) {
				if (Logger.isDebugOn(2))
					Logger.debug(2, "Register CPConfigManager service!");

				cpConfigManager.setProperites(props);
				if (cpConfigManagerReg == null)
					cpConfigManagerReg = bc.registerService(CPConfigManager.class.getName(), cpConfigManager, null);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public Object addingService(ServiceReference reference) {
		Object service = bc.getService(reference);
		try {
			if (service instanceof ResourceProvider) {
				cpConfigManager.setResourceProvider((ResourceProvider)service);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// Returning the service, even when it is not a ResourceProvider, keeps it tracked; a null
		// return would make the tracker ignore it.
		return service;
	}

	public void removedService(ServiceReference reference, Object service) {
		if (service instanceof ResourceProvider) {
			// Clears the manager's provider whenever any tracked provider goes away.
			cpConfigManager.setResourceProvider(null);
		}
	}

	public void modifiedService(ServiceReference reference, Object service) {
	}

}
