/*
 * Sets the phone web application's parameters, such as its JSP alias, resource type, component id
 * base and config pid, before calling WebAppActivator's start, and creates a new
 * PhoneCPWebApplication each time an instance is requested.
 */
package com.zennotec.cp.impl.app.web.phone;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.phone.jsp.Phone;

import org.osgi.framework.BundleContext;

public class Activator extends WebAppActivator {

    public void start(BundleContext bc) throws Exception
    {
        jspAlias = "/phone";
        group = 2;
        appType = "CP-PHONE";
        resourceType = "phone";
        startIndex = 54000;
        jsp = new Phone();
        instanceType = 1;
        configType = 1;
        pid = "bje.cp.phoneweb.debug";
        super.start(bc);
    }

    public BaseWebApplication newInstance()
    {
        return new PhoneCPWebApplication();
    }
}
