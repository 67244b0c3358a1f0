/*
 * Sets up the file-browser web application for the framework, giving its alias, group, application
 * and resource types, component index base, page and configuration identifiers, and then hands off
 * to the base activator. Application instances are supplied through newInstance as
 * FileBrowserCPWebApplication objects.
 */
package com.zennotec.cp.impl.app.web.filebrowser;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.filebrowser.jsp.Filebrowser;

import org.osgi.framework.BundleContext;

/**
 * Activator class.
 */
public class Activator extends WebAppActivator
{
    /**
     * @see com.zennotec.cp.app.web.WebAppActivator#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext context) throws Exception
    {
        jspAlias = "/filebrowser";
        group = 2;
        appType = "CP-FILE";
        resourceType = "filebrowser";
        startIndex = 12700;
        jsp = new Filebrowser();
        instanceType = 0;
        configType = 1;
        pid = "bje.cp.filebrowserweb.debug";
        // Every setting above is assigned before the base start runs, so that start sees the
        // values already in place.
        super.start(context);
    }

    /**
     * @see com.zennotec.cp.app.web.WebAppActivator#newInstance()
     */
    public BaseWebApplication newInstance()
    {
        return new FileBrowserCPWebApplication();
    }

}
