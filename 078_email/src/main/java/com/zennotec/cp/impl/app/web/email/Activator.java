/*
 * Fills the inherited WebAppActivator fields with the email application's settings, then hands the
 * bundle context to the superclass start; newInstance supplies the EmailCPWebApplication objects.
 */
package com.zennotec.cp.impl.app.web.email;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.email.jsp.Email;

import org.osgi.framework.BundleContext;

/**
 * Activator for OSGi implementation of EmailCPWebApplication.
 */
public class Activator extends WebAppActivator
{

    /*
     * (non-Javadoc)
     * @see
     * com.zennotec.cp.app.web.WebAppActivator#start(org.osgi.framework.BundleContext
     * )
     */
    @Override
    public void start(final BundleContext bc) throws Exception
    {
        super.jspAlias = "/email";
        super.group = 2;
        super.appType = "CP-MAIL";
        super.resourceType = "email";
        super.startIndex = 32000;
        super.jsp = new Email();
        super.instanceType = 1;
        super.configType = 1;
        super.pid = "bje.cp.emailweb.debug";
        // Called only after every field above is assigned, so the inherited start runs with the
        // email settings already in place.
        super.start(bc);
    }

    /*
     * (non-Javadoc)
     * @see com.zennotec.cp.app.web.WebAppActivator#newInstance()
     */
    @Override
    public BaseWebApplication newInstance()
    {
        // Each call builds a new EmailCPWebApplication rather than returning a shared one.
        return new EmailCPWebApplication();
    }
}
