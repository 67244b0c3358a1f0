/*
 * Registers the browser settings web app: start sets its alias, ids and page, then runs the base
 * start, and newInstance makes a new BrowserCPWebApplication on each call.
 */
package com.zennotec.cp.impl.app.web.browser;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.browser.jsp.Browser;

import org.osgi.framework.BundleContext;

/**
 *  The activator class controls the plug-in life cycle
 */
public class Activator extends WebAppActivator
{
    public void start(BundleContext bc) throws Exception {
        this.jspAlias = "/browser";
        this.group = 2;
        this.appType="CP-WEB";
        this.resourceType="browser";
        this.startIndex=11400;
        this.jsp=new Browser();
        this.instanceType = 1;
        this.configType = 1;
        this.pid = "bje.cp.browserweb.debug";
        // Runs last, so every field above is already set when the base start runs.
        super.start(bc);
    }

    public BaseWebApplication newInstance() {
        return new BrowserCPWebApplication();
    }

}
