/*
 * Sets up the remote desktop web application: start fills in the page alias, types, a start index
 * of 51000, the debug pid and the page object, then runs the base start; newInstance gives a new
 * application on each call.
 */
package com.zennotec.cp.impl.app.web.rdesktop;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.rdesktop.jsp.Rdesktop;

import org.osgi.framework.BundleContext;

public class Activator extends WebAppActivator {

    public Activator() {
    }

    public void start(BundleContext context) throws Exception {
        jspAlias = "/rdesktop";
        group = 2;
        appType = "CP-REMOTE";
        resourceType = "rdesktop";
        startIndex = 51000;
        jsp = new Rdesktop();
        
        instanceType = 0;
        configType = 0;
        
        pid = "bje.cp.rdesktopweb.debug";
        installIfNull = false;
        // This runs last, so every setting above is already assigned when the base start executes.
        super.start(context);
    }

    /**
     * Creates a new instance of the corresponding WebApplication
     */
    public BaseWebApplication newInstance() {
        return new RDesktopCPWebApplication();
    }

}
