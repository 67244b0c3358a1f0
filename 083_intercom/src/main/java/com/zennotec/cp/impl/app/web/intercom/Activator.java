package com.zennotec.cp.impl.app.web.intercom;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.intercom.jsp.Intercom;

import org.osgi.framework.BundleContext;

/**
 * The activator class for the client applications.
 * This class starts the Web Application.
 */
public class Activator extends WebAppActivator {

    /** {@inheritDoc} */
    public void start(BundleContext bc) throws Exception {

        // Customise the template by replacing the module associated jsp and its
        // jsp alias, setting the name and type of the application,
        // and overwriting the resource type.

        super.jspAlias        = "/intercom";
        super.group           = 2;
        super.appType         = "CP-INTCOM";
        super.resourceType    = "intercom";
        super.startIndex      = 57000;
        super.jsp             = new Intercom();
        super.instanceType    = 1;
        super.configType      = 1;
        super.pid             = "bje.cp.intercomweb.debug";

        // The fields must be set before super.start(bc), since the base start reads them when the
        // application is registered.
        super.start(bc);
    }

    /** {@inheritDoc} */
    public BaseWebApplication newInstance() {
        // Each call returns a fresh application object, so no state is shared between instances.
        return new IntercomCPWebApplication();
    }
}
