/*
 * Sets up the hotkey web application by filling the base activator's fields (alias, type names,
 * start index 14400, page and debug pid) before calling super.start(bc).
 */
package com.zennotec.cp.impl.app.web.hotkey;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.hotkey.jsp.Hotkey;

import org.osgi.framework.BundleContext;

public class Activator extends WebAppActivator {

    public void start(BundleContext bc) throws Exception {
        super.jspAlias = "/hotkey";
        super.group = 1;
        super.appType = "CP-SYS-HKEY";
        super.resourceType = "hotkey";
        super.startIndex = 14400;

        super.jsp = new Hotkey();
        super.instanceType = 1;
        super.configType = 0;
        super.pid = "bje.cp.hotkeyweb.debug";
        super.installIfNull = false;
        
        super.start(bc);

    }


    /**
     * Supplies a new HotkeyCPWebApplication each time the base activator asks for an application
     * instance.
     */
    public BaseWebApplication newInstance() {
        return new HotkeyCPWebApplication();
    }

}
