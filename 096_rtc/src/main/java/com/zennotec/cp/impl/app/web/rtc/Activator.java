/*
 * Configures an OSGi web-app activator for the RTC resource: start fills inherited settings (JSP
 * alias, page, app type, config pid) and hands over to the parent start.
 */
package com.zennotec.cp.impl.app.web.rtc;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.rtc.jsp.Rtc;

import org.osgi.framework.BundleContext;

public class Activator extends WebAppActivator {

    @Override
    public void start(BundleContext bc) throws Exception {
        jspAlias = "/rtc";
        super.group = 2;
        super.appType = "CP-RTC";
        super.resourceType = "rtc";
        super.startIndex = 30100;
        super.jsp = new Rtc();
        super.instanceType = 2;
        super.configType = 1;
        super.pid = "bje.cp.rtcweb.debug";
        // Runs after every assignment above, so the parent start sees all of them.
        super.start(bc);
    }

    @Override
    public BaseWebApplication newInstance() {
        // Each call returns a new instance.
        return new RTCCPWebApplication();
    }

}
