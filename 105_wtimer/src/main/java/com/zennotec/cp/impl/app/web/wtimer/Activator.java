package com.zennotec.cp.impl.app.web.wtimer;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.wtimer.jsp.Wtimer;

import org.osgi.framework.BundleContext;

/**
 * Activator hooks the bundle for the web application and creates
 * the Wtimer jsp pages.
 */
public class Activator extends WebAppActivator {
	/**
	 * Override the WebAppActivator start method and configure the class
	 * variables correctly.
	 * @param bc The bundle context.
	 */
	public void start (BundleContext bc) throws Exception {
		super.jspAlias = "/wtimer";
		super.group = 2;
		super.appType = "CP-TPRG";
		super.resourceType = "wtimer";
		super.startIndex = 17000;
		super.jsp = new Wtimer();
		super.instanceType = 1;
		super.configType = 1;
		super.pid = "bje.cp.wtimerweb.debug";
		// The parent's start reads these fields, so every assignment above must happen before this
		// call.
		super.start(bc);
	}

	/** Return instance of WTimerCPWebApplication() */
	public BaseWebApplication newInstance () {
		// Each call returns a new application object, so no state is shared between instances.
		return new com.zennotec.cp.impl.app.web.wtimer.WTimerCPWebApplication();
	}
}
