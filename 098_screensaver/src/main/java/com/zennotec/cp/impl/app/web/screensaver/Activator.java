/*
 * Sets the screensaver web application's alias, group, type, resource name, id base, JSP, instance
 * and config types and debug pid, then hands startup to the base activator; newInstance supplies
 * each application object.
 */
package com.zennotec.cp.impl.app.web.screensaver;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.screensaver.jsp.Screensaver;

import org.osgi.framework.BundleContext;

public class Activator extends WebAppActivator {

	/**
	 * Screen Saver specific initialization code.
	 */
	public void start(BundleContext bc) throws Exception{
		
		this.jspAlias = "/screensaver";
		this.group = 1;
		this.appType = "CP-SCR";
		this.resourceType = "screensaver";
		this.startIndex = 12300;
		
		this.jsp = new Screensaver();
		this.instanceType = 0;
		this.configType = 1;

		this.pid = "bje.cp.screensaverweb.debug";

		// Called only after every field above is assigned, so the base start sees the screensaver
		// values.
		super.start(bc);
	}

	
	public BaseWebApplication newInstance()
	{
		return new ScreenSaverCPWebApplication();
	}
}
