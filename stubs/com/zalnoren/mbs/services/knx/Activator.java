/*
 * Stand-in platform activator for the panel's KNX bus driver (the maker's KNX service,
 * com.zalnoren.mbs.services.knx), a device: registers the bus stand-in as 008's
 * DPProtocolCommunicator (its "communicator.type" knx) and as the CP-EIB configurable that holds
 * the project's functions, and the meta data of its control unit types as MetaTypeProviders.
 */
package com.zalnoren.mbs.services.knx;

import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.dpe.DPProtocolCommunicator;

import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.metatype.MetaTypeProvider;

public class Activator implements BundleActivator {

  private KNXBus bus;
  private ServiceRegistration reg;
  private Vector metaRegs = new Vector();

  public void start(BundleContext bc) {
    bus = new KNXBus(bc);
    bus.start();
    Hashtable props = new Hashtable(3);
    props.put("appType", KNXBus.APP_TYPE);
    props.put("appId", new Integer(-1));
    props.put(DPProtocolCommunicator.COMM_TYPE, "knx");
    reg = bc.registerService(new String[] {DPProtocolCommunicator.CLASS, CPConfigurable.class.getName()}, bus, props);
    for (int i = 0; i < UnitMetaData.TYPES.length; i++) {
      Hashtable meta = new Hashtable(1);
      meta.put(MetaTypeProvider.METATYPE_PID, KNXBus.CU_TYPE_PREFIX + UnitMetaData.TYPES[i]);
      metaRegs.addElement(bc.registerService(MetaTypeProvider.class.getName(), UnitMetaData.forType(UnitMetaData.TYPES[i]), meta));
    }
  }

  public void stop(BundleContext bc) {
    for (int i = 0; i < metaRegs.size(); i++) {
      ((ServiceRegistration) metaRegs.elementAt(i)).unregister();
    }
    metaRegs.removeAllElements();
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
