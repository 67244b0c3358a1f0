/*
 * Registers the PIN levels web application. start fills the base activator's settings: page alias
 * /pin, the Pin JSP page, component start index 46000 and the configuration pid. It then hands off
 * to the base start, and newInstance supplies the application object.
 */
package com.zennotec.cp.impl.app.web.pin;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.pin.jsp.Pin;

import org.osgi.framework.BundleContext;

public class Activator extends WebAppActivator{

	public void start(BundleContext bc) throws Exception {
    super.jspAlias = "/pin";
    super.group = 2;
    super.appType = "CP-PIN";
    super.resourceType = "pin";
    super.startIndex = 46000;
    super.jsp = new Pin();
    super.instanceType = 0;
    super.configType = 0;
    super.pid = "bje.cp.pinweb.debug";
    super.installIfNull = false;
    super.start(bc);
    
	}

	public BaseWebApplication newInstance() {
		return new PinCPWebApplication();
	}


}
