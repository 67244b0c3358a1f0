package com.zennotec.cp.impl.app.web.portal;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.portal.jsp.Portal;

import org.osgi.framework.BundleContext;

/**
 * This class is responsible for the lifecycle management of the ChannelPlayer
 * WebPortal application.
 * It extends the base web application activator implementation that performs
 * all the initialization.
 */
public class Activator extends WebAppActivator {

  /**
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext ctx)
	 */
	public void start(BundleContext bc) throws Exception {

    // Every field is assigned before super.start(bc) so that the base start sees the complete
    // configuration.
    super.jspAlias = "/portal";
    super.group = 1;
    super.appType = "CP-WEBPORTAL";
    super.resourceType = "portal";
    // Component ids are startIndex plus an offset, so 11600 + 1 gives the "11601" used for the
    // user field in Portal; changing this means changing the page ids too.
    super.startIndex = 11600;
    super.jsp = new Portal();

    super.instanceType = 0;
    super.configType = 0;
    super.pid = "bje.cp.portalweb.debug";

    super.start(bc);    
  }

  /**
   * Called by the base activator to obtain the application instance this bundle runs.
   */
  public BaseWebApplication newInstance() {
    return new PortalCPWebApplication();
	} 
}
