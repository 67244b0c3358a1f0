/*
 * Sets the fault alarm web application's alias, resource type, component start index 40000, JSP
 * and debug pid before calling super.start, and creates FaultAlarmCPWebApplication instances.
 */
package com.zennotec.cp.impl.app.web.faultalarm;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.faultalarm.jsp.Faultalarm;

import org.osgi.framework.BundleContext;

public class Activator extends WebAppActivator {
	public void start(BundleContext bc) throws Exception {
		jspAlias = "/faultalarm";
		group = 2;
		appType = "CP-MSGCNTR";
		resourceType = "faultalarm";
		startIndex = 40000;
		jsp = new Faultalarm();
		instanceType = 1;
		configType = 1;
		pid = "bje.cp.faultalarmweb.debug";
		super.start(bc);
	}

	public BaseWebApplication newInstance() {
		return new FaultAlarmCPWebApplication();
	}

	/**
	 * True only when appManager is set and returns a CP-MAIL application for -1; formSubmitted
	 * uses this for channels that have email enabled.
	 */
	public static boolean isMailAppExists() {
		if ((appManager != null)
			&& (appManager.getApplication("CP-MAIL", -1) != null))
			return true;

		return false;
	}
}
