/*
 * Bundle lifecycle entry point: start saves the context in a static field for getBc, creates the
 * Logger and registers the GUI factory. stop unregisters the factory before it closes the logger.
 */
package com.zennotec.cp.impl.gui.sonos;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activator of Sonos CP GUI.
 */
public class Activator implements BundleActivator {
	private static final String TAG = "[Activator]: ";

	private Logger logger = null;
	private SonosGUIFactory factory = null;
	private static BundleContext bc;

	/**
	 * Default constructor.
	 */
	public Activator() {

	}

	@Override
	public void start(BundleContext bc) throws Exception {
		Activator.bc = bc;

		logger = new Logger(bc);
		factory = new SonosGUIFactory(bc);
		factory.register();
	}

	@Override
	public void stop(BundleContext bc) throws Exception {
		factory.unregister();
		factory = null;

		if (logger != null) {
			logger.close();
			logger = null;
		}
	}

	/**
	 * This returns null until start has run. The settings panel uses it to look up services.
	 */
	public static BundleContext getBc() {
		return bc;
	}
}
