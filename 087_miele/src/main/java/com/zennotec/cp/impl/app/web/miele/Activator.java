package com.zennotec.cp.impl.app.web.miele;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.miele.jsp.Mielegw;

import org.osgi.framework.BundleContext;

/**
 * Activator implementation for creating the Miele gateway web application.
 */
public class Activator extends WebAppActivator {

    /**
     * Initialize Miele gateway web application
     *
     * @param   bc      The OSGi {@link BundleContext}.
     *
     * @throws  Exception   When failed to start the application.
     */
    public void start(BundleContext bc) throws Exception {
    	// Every field the base class reads is set here before super.start, since the base start
    	// uses them when it registers the application.
    	this.jspAlias = "/mielegw";
    	this.group = 2;
    	this.appType = "CP-MIELE-GW";
    	this.resourceType = "miele";
    	this.startIndex = 62000;
        this.jsp = new Mielegw();
        this.instanceType = 1;
        this.configType = 0;
        this.pid = "bje.cp.mieleweb.debug";
        this.installIfNull = false;
        super.start(bc);
    }
    
    /**
     * Each call returns a fresh gateway application, so no instance state is shared between
     * instances.
     */
    public BaseWebApplication newInstance() {
    	return new MieleGWCPWebApplication();
    }
}
