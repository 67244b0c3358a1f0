/*
 * Sets the activator's fields for the internet settings page, such as alias, resource type,
 * component id base 11400 and page renderer, then starts the base activator; newInstance supplies
 * BrowserCPWebApplication.
 */
package com.zennotec.cp.impl.app.web.internet;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.internet.jsp.Internet;

import org.osgi.framework.BundleContext;

public class Activator extends WebAppActivator {
    public void start(BundleContext bc) throws Exception {
        this.jspAlias = "/internet";
        this.group = 2;
        this.appType = "CP-INTERNET";
        this.resourceType = "internet";
        this.startIndex = 11400;
        this.jsp = new Internet();
        this.instanceType = 1;
        this.configType = 1;
        this.pid = "bje.cp.internetweb.debug";
        
        // Runs after the assignments above, so the base start sees them in place.
        super.start(bc);
    }

    public BaseWebApplication newInstance() {
        return new BrowserCPWebApplication();
    }
}
