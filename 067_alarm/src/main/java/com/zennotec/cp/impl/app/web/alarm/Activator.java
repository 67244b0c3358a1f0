/*
 * Sets this alarm web application's settings on the inherited fields, then hands control to the
 * inherited start, and supplies new AlarmCPWebApplication objects through newInstance.
 */
package com.zennotec.cp.impl.app.web.alarm;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.alarm.jsp.Alarm;

import org.osgi.framework.BundleContext;

public class Activator extends WebAppActivator {

	@Override
    public void start(BundleContext bc) throws Exception {

		super.jspAlias       = "/alarm";
		super.group          = 2;
		super.appType        = "CP-ALARM";
	    super.resourceType   = "alarm";
	    super.startIndex     = 100 * 360;
	    super.jsp            = new Alarm();
	    super.instanceType   = 1;
	    super.configType     = 1;
	    super.pid			 = "bje.cp.alarmweb.debug";

		// Every field above is assigned before this call, so the inherited start runs with this
		// application's values already in place.
		super.start(bc);
	}

	@Override
	public BaseWebApplication newInstance() {
		return new AlarmCPWebApplication();
	}	
}
