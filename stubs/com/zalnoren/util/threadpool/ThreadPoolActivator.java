/*
 * Stand-in platform activator for the maker's thread pool bundle (com.zalnoren.util.threadpool):
 * registers a ThreadPoolManager service.
 */
package com.zalnoren.util.threadpool;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class ThreadPoolActivator implements BundleActivator {

  private ThreadPoolManagerImpl pool;
  private ServiceRegistration registration;

  public void start(BundleContext bc) {
    pool = new ThreadPoolManagerImpl();
    registration = bc.registerService(ThreadPoolManager.class.getName(), pool, null);
  }

  public void stop(BundleContext bc) {
    registration.unregister();
    pool.close();
  }
}
