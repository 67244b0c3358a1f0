/*
 * Sets the inherited WebAppActivator fields for the des web application, then hands control to the
 * superclass start; newInstance supplies the DESCPWebApplication objects.
 */
package com.zennotec.cp.impl.app.web.des;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.des.jsp.Des;

import org.osgi.framework.BundleContext;

public class Activator extends WebAppActivator {

    @Override
    public void start(BundleContext context) throws Exception {
        super.jspAlias = "/des";
        super.group = 2;
        super.appType = "CP-DES";
        super.resourceType = "des";
        // Base for component ids: the page's ids 65001 to 65099 sit just above 65000.
        super.startIndex = 65000;
        super.jsp = new Des();
        super.instanceType = 1;
        super.configType = 1;
	    super.pid = "bje.cp.desweb.debug";
        // Runs last, so the superclass start sees every des value assigned above.
        super.start(context);
    }

    public BaseWebApplication newInstance() {
        return new DESCPWebApplication();
    }
}
