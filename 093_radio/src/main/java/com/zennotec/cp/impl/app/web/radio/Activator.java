/*
 * Sets the radio application's alias, type names, component id base and config id on the inherited
 * activator, then starts it; newInstance returns RadioCPWebApplication objects.
 */
package com.zennotec.cp.impl.app.web.radio;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.radio.jsp.Radio;

import org.osgi.framework.BundleContext;

public class Activator extends WebAppActivator
{

  @Override
  public void start(BundleContext bc) throws Exception
  {
    this.jspAlias = "/radio";
    this.group = 2;
    this.appType = "CP-RADIO";
    this.resourceType = "radio";
    this.startIndex = 56000;
    this.jsp = new Radio();
    this.instanceType = 1;
    this.configType = 1;
    this.pid = "bje.cp.radioweb.debug";

    // Called after the fields are set, so whatever the inherited start reads from them holds the
    // radio values.
    super.start(bc);
  }
  @Override
  public BaseWebApplication newInstance()
  {
    return new RadioCPWebApplication();
  }
}
