/*
 * Configures the inherited WebAppActivator fields for the display page (alias /display, the
 * Display JSP, resource type "display", start index 59000) before handing off to the base start;
 * newInstance returns a new DisplayCPWebApplication on each call.
 */
package com.zennotec.cp.impl.app.web.display;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.display.jsp.Display;

import org.osgi.framework.BundleContext;

public class Activator extends WebAppActivator
{
  public void start(BundleContext bc) throws Exception
  {
    jspAlias = "/display";
    group = 1;
    appType = "CP-DSPL";
    resourceType = "display";
    // The JSP's brightness field id 59001 is this value plus one.
    startIndex = 59000;
    jsp = new Display();
    instanceType = 0;
    configType = 0;
    pid = "bje.cp.displayweb.debug";
    super.start(bc);
  }

  public BaseWebApplication newInstance()
  {
    return new DisplayCPWebApplication();
  }
}
