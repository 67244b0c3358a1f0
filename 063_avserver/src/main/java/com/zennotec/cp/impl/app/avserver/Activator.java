package com.zennotec.cp.impl.app.avserver;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;

/**
 * The AV manager starts once the framework is active, either in start or on the STARTED event.
 */
public class Activator implements BundleActivator, FrameworkListener {
	private Logger logger = null;
	private AVServerManager avManager = null;
	private BundleContext bc = null;
	
	public void start(BundleContext bc) {
		this.bc = bc;
		logger = new Logger(bc);
		bc.addFrameworkListener(this);
		if (bc.getBundle(0).getState() == Bundle.ACTIVE && avManager == null) {
			avManager = new AVServerManager(bc);
		}
	}

	public void stop(BundleContext bc) {
		// The manager may still be null if the bundle stops before the STARTED event arrives.
		if (avManager != null) {
			avManager.release();
			avManager = null;
		}
		bc.removeFrameworkListener(this);
		logger.close();
		logger = null;
		this.bc = null;
	}

	public void frameworkEvent(FrameworkEvent event) {
		if (event.getType() == FrameworkEvent.STARTED && avManager == null) {
			// Only one manager is created, whether here or in start.
			avManager = new AVServerManager(bc);
		}
	}

}
