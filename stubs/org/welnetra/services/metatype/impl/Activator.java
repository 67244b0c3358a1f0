/*
 * Stand-in for the maker's meta data manager (org.welnetra.services.metatype): registers a
 * MetaDataManager that finds a type's meta types among the MetaTypeProvider services of the
 * OSGi metatype API registered with that type as their "metatype.pid". The stand-in keeps no
 * type hierarchy, so the aggregated provider is the type's own.
 */
package org.welnetra.services.metatype.impl;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.metatype.MetaTypeProvider;
import org.welnetra.services.metatype.MetaDataManager;

public class Activator implements BundleActivator, MetaDataManager {

  private BundleContext bc;
  private ServiceRegistration reg;

  public void start(BundleContext bc) {
    this.bc = bc;
    reg = bc.registerService(MetaDataManager.class.getName(), this, null);
  }

  public void stop(BundleContext bc) {
    reg.unregister();
  }

  public MetaTypeProvider getMetaTypeProvider(String type, boolean inherited) {
    try {
      ServiceReference[] refs = bc.getServiceReferences(MetaTypeProvider.class.getName(),
          "(" + MetaTypeProvider.METATYPE_PID + "=" + type + ")");
      return refs == null ? null : (MetaTypeProvider) bc.getService(refs[0]);
    } catch (Exception e) {
      throw new IllegalArgumentException("Not a type: " + type, e);
    }
  }

  public MetaTypeProvider getAggregatedMetaTypeProvider(String type) {
    return getMetaTypeProvider(type, true);
  }
}
