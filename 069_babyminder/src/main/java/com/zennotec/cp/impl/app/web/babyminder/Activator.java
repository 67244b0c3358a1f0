/*
 * Sets the baby minder web application's alias, type names, group, id base, JSP page, instance and
 * config types and debug pid, then passes control to the inherited start. newInstance supplies a
 * fresh BabyMinderCPWebApplication whenever the activator asks for one.
 */
package com.zennotec.cp.impl.app.web.babyminder;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.babyminder.jsp.Babyminder;

import org.osgi.framework.BundleContext;

/**
 *
 * <p>Description: Activator for the baby minder JSP interface of the Call Point.</p>
 *
 */
public class Activator extends WebAppActivator {
 
 	public void start(BundleContext bc) throws Exception {
 		jspAlias = "/babyminder";
 		group = 2;
 		appType = "CP-BABY";
 		resourceType = "babyminder";
 		startIndex = 58000;
 		jsp = new Babyminder();
 		instanceType = 1;
 		configType = 1;
 		pid = "bje.cp.babyminderweb.debug";
 
 		super.start(bc);
 	}
 
 	public BaseWebApplication newInstance() {
 		return new BabyMinderCPWebApplication();
 	}
 }
