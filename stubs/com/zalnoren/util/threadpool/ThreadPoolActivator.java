/*
 * Stand-in platform activator for the maker's thread pool bundle (com.zalnoren.util.threadpool):
 * registers a ThreadPoolManager service, and a ThreadPoolFactory that hands out the same pool.
 */
package com.zalnoren.util.threadpool;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class ThreadPoolActivator implements BundleActivator {

  private ThreadPoolManagerImpl pool;
  private ServiceRegistration registration;
  private ServiceRegistration factoryRegistration;

  public void start(BundleContext bc) {
    pool = new ThreadPoolManagerImpl();
    registration = bc.registerService(ThreadPoolManager.class.getName(), pool, null);
    ThreadPoolFactory factory = (size, daemon) -> pool;
    factoryRegistration = bc.registerService(ThreadPoolFactory.class.getName(), factory, null);
  }

  public void stop(BundleContext bc) {
    factoryRegistration.unregister();
    registration.unregister();
    pool.close();
  }
}
