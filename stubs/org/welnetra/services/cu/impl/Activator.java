/*
 * Stand-in for the maker's control unit administration (org.welnetra.services.cu): registers a
 * ControlUnitAdmin over the control units registered in the framework as ManagedControlUnit
 * services (e.g. the firmware update unit). A state variable that a unit cannot give reads as
 * null through its ControlUnit (the admin's queryStateVariable passes the unit's failure on). The
 * units have no parents or children here. A change a unit reports through its callback goes to
 * the StateVariableListener services whose "mbs.control.event.filter" matches the unit's
 * "mbs.control.type", "mbs.control.id" and "mbs.control.var.id" (or that have no filter).
 */
package org.welnetra.services.cu.impl;

import java.util.Hashtable;
import java.util.TreeSet;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.welnetra.services.cu.ControlUnit;
import org.welnetra.services.cu.ControlUnitAdmin;
import org.welnetra.services.cu.StateVariableListener;
import org.welnetra.services.cu.spi.CUAdminCallback;
import org.welnetra.services.cu.spi.ManagedControlUnit;

public class Activator implements BundleActivator, ControlUnitAdmin, CUAdminCallback {

  private BundleContext bc;
  private ServiceTracker units;
  private ServiceRegistration reg;

  public void start(BundleContext bc) {
    this.bc = bc;
    units = new ServiceTracker(bc, ManagedControlUnit.class.getName(), null) {

      public Object addingService(ServiceReference ref) {
        ManagedControlUnit unit = (ManagedControlUnit) super.addingService(ref);
        unit.setControlUnitCallback(Activator.this);
        return unit;
      }
    };
    units.open();
    reg = bc.registerService(ControlUnitAdmin.class.getName(), this, null);
  }

  public void stop(BundleContext bc) {
    reg.unregister();
    units.close();
  }

  public String[] getControlUnitTypes() {
    TreeSet<String> types = new TreeSet<String>();
    Object[] all = units.getServices();
    for (int i = 0; all != null && i < all.length; i++) {
      types.add(((ManagedControlUnit) all[i]).getType());
    }
    return types.isEmpty() ? null : types.toArray(new String[types.size()]);
  }

  public String[] findControlUnits(String type, String parentType, String filter) {
    TreeSet<String> ids = new TreeSet<String>();
    Object[] all = units.getServices();
    for (int i = 0; all != null && i < all.length; i++) {
      ManagedControlUnit unit = (ManagedControlUnit) all[i];
      if (unit.getType().equals(type)) {
        ids.add(unit.getId());
      }
    }
    return ids.toArray(new String[ids.size()]);
  }

  public ControlUnit getControlUnit(String type, String id) {
    final ManagedControlUnit unit = find(type, id);
    if (unit == null) {
      return null;
    }
    return new ControlUnit() {

      public String getType() {
        return unit.getType();
      }

      public String getId() {
        return unit.getId();
      }

      public Object queryStateVariable(String varID) {
        try {
          return unit.queryStateVariable(varID);
        } catch (Exception e) {
          return null;
        }
      }
    };
  }

  public String[] getSubControlUnitTypes(String type) {
    return null;
  }

  public String[] getParentControlUnitTypes(String type) {
    return null;
  }

  public String[] getSubControlUnits(String type, String id, String subType) {
    return null;
  }

  public String[] getParentControlUnits(String type, String id, String parentType) {
    return null;
  }

  public Object queryStateVariable(String type, String id, String varID) throws Exception {
    return get(type, id).queryStateVariable(varID);
  }

  public Object invokeAction(String type, String id, String actionID, Object argument) throws Exception {
    return get(type, id).invokeAction(actionID, argument);
  }

  public void stateVariableChanged(String type, String id, String varID, Object value) {
    Hashtable props = new Hashtable(3);
    props.put("mbs.control.type", type);
    props.put("mbs.control.id", id);
    props.put("mbs.control.var.id", varID);
    try {
      ServiceReference[] refs = bc.getServiceReferences(StateVariableListener.class.getName(), null);
      for (int i = 0; refs != null && i < refs.length; i++) {
        Object filter = refs[i].getProperty("mbs.control.event.filter");
        StateVariableListener l = (StateVariableListener) bc.getService(refs[i]);
        if (l != null && (filter == null || bc.createFilter((String) filter).match(props))) {
          l.stateVariableChanged(type, id, varID, value);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private ManagedControlUnit find(String type, String id) {
    Object[] all = units.getServices();
    for (int i = 0; all != null && i < all.length; i++) {
      ManagedControlUnit unit = (ManagedControlUnit) all[i];
      if (unit.getType().equals(type) && unit.getId().equals(id)) {
        return unit;
      }
    }
    return null;
  }

  private ManagedControlUnit get(String type, String id) {
    ManagedControlUnit unit = find(type, id);
    if (unit == null) {
      throw new IllegalArgumentException("No control unit " + type + " " + id);
    }
    return unit;
  }
}
