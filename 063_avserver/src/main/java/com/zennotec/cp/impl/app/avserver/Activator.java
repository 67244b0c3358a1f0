package com.zennotec.cp.impl.app.avserver;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;

/**
 * The AV manager starts only after the framework reports STARTED, not in start.
 */
public class Activator implements BundleActivator, FrameworkListener {
	private Logger logger = null;
	private AVServerManager avManager = null;
	private BundleContext bc = null;
	
	public void start(BundleContext bc) {
		this.bc = bc;
		logger = new Logger(bc);
		bc.addFrameworkListener(this);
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
		if (event.getType() == FrameworkEvent.STARTED) {
			// A second STARTED event would create another manager and leave the first unreleased.
			avManager = new AVServerManager(bc);
		}
	}

}
