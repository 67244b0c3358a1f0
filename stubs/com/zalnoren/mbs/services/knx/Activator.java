/*
 * Stand-in platform activator for the panel's KNX bus driver (the maker's KNX service,
 * com.zalnoren.mbs.services.knx), a device: registers the bus stand-in as 008's
 * DPProtocolCommunicator and as the CP-EIB configurable that holds the project's functions.
 */
package com.zalnoren.mbs.services.knx;

import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.dpe.DPProtocolCommunicator;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {

  private KNXBus bus;
  private ServiceRegistration reg;

  public void start(BundleContext bc) {
    bus = new KNXBus(bc);
    bus.start();
    Hashtable props = new Hashtable(2);
    props.put("appType", KNXBus.APP_TYPE);
    props.put("appId", new Integer(-1));
    reg = bc.registerService(new String[] {DPProtocolCommunicator.CLASS, CPConfigurable.class.getName()}, bus, props);
  }

  public void stop(BundleContext bc) {
    if (reg != null) {
      reg.unregister();
      reg = null;
    }
    if (bus != null) {
      bus.stop();
      bus = null;
    }
  }
}
