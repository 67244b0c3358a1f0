/*
 * Fills in the base activator's settings for this application (its JSP alias, group, type names,
 * start index, JSP page, instance and config types, and pid) and then starts it through the base
 * class. newInstance gives the base class a fresh application object.
 */
package com.zennotec.cp.impl.app.web.alarmcu;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.alarmcu.jsp.Alarmcu;

import org.osgi.framework.BundleContext;

public class Activator extends WebAppActivator {

    public void start(BundleContext bc) throws Exception {
        super.jspAlias = "/alarmcu";
        super.group = 2;
        super.appType = "CP-ALCU";
        super.resourceType = "alarmcu";
        super.startIndex = 38000;
        super.jsp = new Alarmcu();
        super.instanceType = 1;
        super.configType = 1;
        super.pid = "bje.cp.alarmcuweb.debug";

        super.start(bc);
    }

    public BaseWebApplication newInstance() {
        return new AlarmCUCPWebApplication();
    }

}
