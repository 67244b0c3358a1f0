/*
 * Stand-in for the maker's UPnP device base (com.zalnoren.mbs.services.upnp.abstractdevice
 * .AbstractUPnPDevice): an OSGi UPnP device holding the given services, which registers itself
 * (and its embedded devices) as UPnPDevice services with the properties of getDescriptions(null)
 * plus the ids and types of its services. A UPnP host (the stand-in exporter in
 * com.zalnoren.mbs.services.upnp.exporter) exports those that have UPnP.export.
 */
package com.zalnoren.mbs.services.upnp.abstractdevice;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPService;

public abstract class AbstractUPnPDevice implements UPnPDevice {

  private final AbstractUPnPService[] services;
  private final AbstractUPnPDevice[] children;
  private ServiceRegistration reg;

  /**
   * @param services the services of the device
   * @param children the embedded devices, or null
   */
  public AbstractUPnPDevice(AbstractUPnPService[] services, AbstractUPnPDevice[] children) {
    this.services = services;
    this.children = children;
  }

  public UPnPService getService(String serviceId) {
    for (int i = 0; services != null && i < services.length; i++) {
      if (services[i].getId().equals(serviceId)) {
        return services[i];
      }
    }
    return null;
  }

  public UPnPService[] getServices() {
    return services;
  }

  /**
   * Registers the device and its embedded devices as UPnPDevice services.
   */
  public synchronized void registerDevice(BundleContext bc) throws Exception {
    registerDevice(bc, null);
  }

  private void registerDevice(BundleContext bc, String parentUDN) throws Exception {
    if (reg != null) {
      return;
    }
    Hashtable props = new Hashtable();
    Dictionary desc = getDescriptions(null);
    for (Enumeration e = desc.keys(); e.hasMoreElements();) {
      Object key = e.nextElement();
      props.put(key, desc.get(key));
    }
    if (services != null) {
      String[] ids = new String[services.length];
      String[] types = new String[services.length];
      for (int i = 0; i < services.length; i++) {
        ids[i] = services[i].getId();
        types[i] = services[i].getType();
      }
      props.put(UPnPService.ID, ids);
      props.put(UPnPService.TYPE, types);
    }
    if (parentUDN != null) {
      props.put(UPnPDevice.PARENT_UDN, parentUDN);
    }
    if (children != null) {
      String[] udns = new String[children.length];
      for (int i = 0; i < children.length; i++) {
        udns[i] = (String) children[i].getDescriptions(null).get(UPnPDevice.UDN);
      }
      props.put(UPnPDevice.CHILDREN_UDN, udns);
    }
    reg = bc.registerService(UPnPDevice.class.getName(), this, props);
    for (int i = 0; children != null && i < children.length; i++) {
      children[i].registerDevice(bc, (String) props.get(UPnPDevice.UDN));
    }
  }

  /**
   * Unregisters the device and its embedded devices.
   */
  public synchronized void unregisterDevice() {
    for (int i = 0; children != null && i < children.length; i++) {
      children[i].unregisterDevice();
    }
    if (reg != null) {
      try {
        reg.unregister();
      } catch (IllegalStateException e) {
        // the framework has unregistered it already
      }
      reg = null;
    }
  }
}
