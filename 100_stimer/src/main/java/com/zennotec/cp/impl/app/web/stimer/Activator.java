/*
 * Registers the stimer web application: start sets its alias, group, type, resource, index and
 * page settings, then calls the base start; newInstance supplies each application instance.
 */
package com.zennotec.cp.impl.app.web.stimer;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.stimer.jsp.Stimer;

import org.osgi.framework.BundleContext;

public class Activator extends WebAppActivator {
    public void start(BundleContext bc) throws Exception {
        this.jspAlias="/stimer";
        this.group=2;
        this.appType="CP-SRTTMR";
        this.resourceType="stimer";
        this.startIndex=50000;
        this.jsp = new Stimer();
        instanceType = 1;
        configType = 1;
        pid="bje.cp.stimerweb.debug";
        // The settings above are assigned before this call, so they are already set when the base
        // start runs.
        super.start(bc);
    }

    public BaseWebApplication newInstance() {
        return new StimerCPWebApplication();
    }
}
