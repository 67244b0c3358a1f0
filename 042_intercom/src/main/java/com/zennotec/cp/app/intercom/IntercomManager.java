/*
 * Holds at most one IntercomImpl at a time: activate builds it from the bundle context and
 * configuration and returns it as the Intercom. deactivate destroys it and clears the field, and
 * does nothing when none is active.
 */
package com.zennotec.cp.app.intercom;

import com.zennotec.cp.app.intercom.impl.IntercomImpl;
import com.zennotec.cp.app.intercom.impl.Logger;
import com.zennotec.cp.sys.config.ConfigNode;

import org.osgi.framework.BundleContext;

/**
 * Intercom manager creates and destroys the intercom
 * 
 */
public class IntercomManager {

	/**
	 * Level for intercom logging
	 */
	public static final int LOG_LEVEL = 3;

	/**
	 * Public so callers can check for null, which tells them whether activate has run since the
	 * last deactivate.
	 */
	public IntercomImpl intercom= null;
	
	public IntercomManager() {
		super();
	}

	public Intercom activate(BundleContext bc, ConfigNode config) {
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "Activate");
		}
		this.intercom = new IntercomImpl(bc, config);
		
		return intercom;
	}
	
	public void deactivate() {
		if (intercom != null) {
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL, "Dectivate");
			}
			// Destroy comes before clearing the field, and clearing it lets a later activate start
			// with a fresh instance.
			intercom.destroy();
			intercom = null;
		}
	}
}
