/*
 * Registers the network settings web application with its OSGi bundle: start fills in the
 * inherited alias, type, resource, index, page and pid settings before handing over to the base
 * start, and newInstance supplies a new NetworkCPWebApplication.
 */
package com.zennotec.cp.impl.app.web.network;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.network.jsp.Network;

import org.osgi.framework.BundleContext;

public class Activator extends WebAppActivator{
    public void start(BundleContext bc)throws Exception{
        super.jspAlias = "/network";
        super.group = 1;
        super.appType = "CP-SYS-NET";
        super.resourceType = "network";
        super.startIndex = 12600;
        super.jsp = new Network();
        super.instanceType = 0;
        super.configType = 0;
        super.pid = "bje.cp.networkweb.debug";
        super.start(bc);
    }

	public BaseWebApplication newInstance() {
		return new NetworkCPWebApplication();
	}
}
