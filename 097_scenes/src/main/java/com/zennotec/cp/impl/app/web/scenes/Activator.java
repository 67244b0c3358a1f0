/*
 * Configures the Scenes web application bundle: start sets the inherited settings (alias, group,
 * type names, index base, page object, instance and config kinds, pid) and then hands over to the
 * base activator. newInstance returns a new ScenesCPWebApplication on each call.
 */
package com.zennotec.cp.impl.app.web.scenes;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.scenes.jsp.Scenes;

import org.osgi.framework.BundleContext;

/**
 * Activator for the Scenes CP Web Application.
 */
public class Activator extends WebAppActivator
{

    /*
     * (non-Javadoc)
     * @see
     * org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext
     * )
     */
    @Override
    public void start(BundleContext bc) throws Exception
    {
        jspAlias = "/scenes";
        group = 2;
        appType = "CP-SCN";
        resourceType = "scenes";
        startIndex = 12200;
        jsp = new Scenes();

        instanceType = 1;
        configType = 1;
        pid = "bje.cp.scenesweb.debug";

        // Called after every field above is assigned, so the base start runs with all settings in
        // place.
        super.start(bc);
    }

    /*
     * (non-Javadoc)
     * @see com.zennotec.cp.app.web.WebAppActivator#newInstance()
     */
    @Override
    public BaseWebApplication newInstance()
    {
        return new ScenesCPWebApplication();
    }
}
