package com.zennotec.cp.impl.app.sim;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	/**
	 * Stays null until start() runs, so stop() checks it before clearing; stop() clears the
	 * simulation first and closes the logger after it.
	 */
	private CPSimPresence cpSim = null;
	
	private Logger logger = null;
    
	/**
	 * This method is called when the bundle is started.
	 * @param bc
	 */
	public void start(BundleContext bc) {
		
		// Init the logger: 
		logger = new Logger(bc);
		
		// Init the cpSim:
		cpSim = new CPSimPresence(bc);
	}

	/**
	 * This method is called when the bundle is stopped.
	 * @param bc
	 */
	public void stop(BundleContext bc) {

		if (cpSim != null) {
			cpSim.clear();
			cpSim = null;
		}

		// Close logger
		logger.close();
		logger = null;
	}

}
