/*
 * Registers the swtimer JSP web app with OSGi by filling in inherited settings on start and then
 * handing off to the base activator; instances come from the wtimer application class.
 */
package com.zennotec.cp.impl.app.web.swtimer;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.swtimer.jsp.Swtimer;

import org.osgi.framework.BundleContext;

public class Activator extends WebAppActivator {

	@Override
	public void start(BundleContext bc) throws Exception {
		
		jspAlias = "/swtimer";
		group = 2;
		appType = "CP-SIMTPRG";
		resourceType = "swtimer";
		startIndex = 66000;
		jsp = new Swtimer();
		instanceType = 1;
		configType = 1;
		pid = "bje.cp.swtimerweb.debug";
		
		// Runs last, so every setting assigned above is already in place when the base start runs.
		super.start(bc);
	}

	@Override
	public BaseWebApplication newInstance() {
		return new com.zennotec.cp.impl.app.web.wtimer.WTimerCPWebApplication();
	}

}
