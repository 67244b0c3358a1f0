/*
 * Sets up the system preferences web page. start fills the inherited activator settings (alias,
 * type names, id base, page object, config id) and then calls the superclass start. newInstance
 * supplies a fresh SysprefsCPWebApplication.
 */
package com.zennotec.cp.impl.app.web.sysprefs;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.sysprefs.jsp.Sysprefs;

import org.osgi.framework.BundleContext;

public class Activator extends WebAppActivator {

 /**
  * Initializes activators parameters
  */
    public void start(BundleContext bc) throws Exception {
        super.jspAlias  =           "/sysprefs";
        super.group =               1;
        super.appType =             "CP-SYS-PREFS";
        super.resourceType =        "sysprefs";
        super.startIndex =          34000;
        super.jsp =                 new Sysprefs();
        super.instanceType  =       0;          
        super.configType =          1;
        super.pid =                 "bje.cp.sysprefsweb.debug";
        // Every inherited field above is assigned before this call, so the superclass start runs
        // with them in place.
        super.start(bc);
    }

    public BaseWebApplication newInstance () {
        return new SysprefsCPWebApplication();
    }
}
