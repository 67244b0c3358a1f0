/*
 * Stand-in platform activator for the maker's resource service (com.zalnoren.util.resprovider):
 * registers a FileResourceProvider as the ResourceProvider service.
 */
package com.zalnoren.util.resprovider;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {

  private ServiceRegistration reg;

  public void start(BundleContext bc) {
    reg = bc.registerService(ResourceProvider.class.getName(), new FileResourceProvider(), null);
  }

  public void stop(BundleContext bc) {
    if (reg != null) {
      reg.unregister();
      reg = null;
    }
  }
}
