/*
 * Sets the registration values for the presence-simulation web app, including the /sim alias, type
 * names, config pid and the Sim page renderer, then starts the base activator, and returns a new
 * SimCPWebApplication on each newInstance call.
 */
package com.zennotec.cp.impl.app.web.sim;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.sim.jsp.Sim;

import org.osgi.framework.BundleContext;

public class Activator extends WebAppActivator {
    @Override
    public void start(final BundleContext bc) throws Exception {
        this.jspAlias = "/sim"; //$NON-NLS-1$
        this.group = 2;

        this.appType = "CP-SIM";
        this.resourceType = "sim";

        // Base for component ids: SimCPWebApplication adds 1 to 4, giving 11301 to 11304, the ids
        // the Sim page renders.
        this.startIndex = 11300;

        this.jsp = new Sim();

        this.instanceType = 1;
        this.configType = 0;
        this.pid = "bje.cp.simweb.debug";
        this.installIfNull = false;

        super.start(bc);
    }

    @Override
    public BaseWebApplication newInstance() {
        return new SimCPWebApplication();
    }
}
