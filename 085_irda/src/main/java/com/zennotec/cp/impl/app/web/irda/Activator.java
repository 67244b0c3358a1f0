/*
 * Configures this bundle's web application by setting inherited fields for the page, the id range
 * and the config pid, then running the base start; newInstance creates the application object.
 */
package com.zennotec.cp.impl.app.web.irda;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.irda.jsp.Irda;

import org.osgi.framework.BundleContext;

public class Activator extends WebAppActivator {

    public void start(BundleContext bc) throws Exception {
        jspAlias = "/irda";
        group = 2;
        appType = "CP-CONTROL";
        resourceType = "irda";
        startIndex = 12500;
        jsp = new Irda();
        instanceType = 1;
        configType = 1;
        pid = "bje.cp.irdaweb.debug";
        // Called last so the base start sees every field assigned above.
        super.start(bc);
    }

    public BaseWebApplication newInstance() {
        return new IrdaCPWebApplication();
    }

}
