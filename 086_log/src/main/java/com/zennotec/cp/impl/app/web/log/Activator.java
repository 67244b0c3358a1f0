/*
 * Sets the inherited WebAppActivator fields for a log web app, including the "/log" alias and a
 * Log JSP, and then hands bundle startup to the superclass.
 */
package com.zennotec.cp.impl.app.web.log;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.log.jsp.Log;

import org.osgi.framework.BundleContext;

public class Activator extends WebAppActivator {

    public void start(BundleContext bc) throws Exception {
        jspAlias = "/log";
        group = 2;
        appType = "CP-LOG";
        resourceType = "log";
        startIndex = 53000;
        jsp = new Log();
        instanceType = 1;
        configType = 1;
        pid = "bje.cp.logweb.debug";
        // All the fields are assigned before this call, so they already hold these values when the
        // base start runs.
        super.start(bc);
    }
    
    public BaseWebApplication newInstance() {
        // Each call returns a new LogCPWebApplication.
        return new LogCPWebApplication();
    }
}
