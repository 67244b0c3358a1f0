package com.zennotec.cp.impl.app.web.rss;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.rss.jsp.Rss;

import org.osgi.framework.BundleContext;

/**
 * RSS service activator.
 * 
 */
public class Activator extends WebAppActivator {
	public Activator() {}

	/**
	 * Start the activator
	 * 
	 * @param bc - the bundle context
	 */
	public void start(BundleContext bc) throws Exception {
		jspAlias = "/rss";
		group = 2;
		appType = "CP-FEED";
		resourceType = "rss";
		// Component ids below are offsets from this value, so it must leave room for the offsets
		// up to +40 used by the application.
		startIndex = 11700;
		jsp = new Rss();
		instanceType = 1;
		configType = 1;
		pid = "bje.cp.rssweb.debug";
		// Every field the base class reads must be assigned before super.start, since the base
		// start runs with whatever values are set at that moment.
		super.start(bc);		
	}

	/**
	 * Create a new instance of the web application
	 * 
	 * @return the web application instance
	 */
	public BaseWebApplication newInstance() {
		return new RssCPWebApplication();
	}
}
