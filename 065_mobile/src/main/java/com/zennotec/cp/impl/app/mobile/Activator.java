/*
 * Bundle lifecycle hook: start creates the logger and then the mobile application factory, and
 * stop closes them in reverse order, factory first, then logger, nulling each.
 */
package com.zennotec.cp.impl.app.mobile;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	private Logger log = null;
	private MobileApplicationFactory factory = null;
	
	public void start(BundleContext bc) throws Exception {
		log = new Logger(bc);
		factory = new MobileApplicationFactory(bc);
	}

	public void stop(BundleContext bc) throws Exception {
		if (factory != null) {
			factory.close();
			factory = null;
		}
		if (log != null) {
			log.close();
			log = null;
		}
	}

}
