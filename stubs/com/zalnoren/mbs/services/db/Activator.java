/*
 * Stand-in platform activator for the maker's DB service (com.zalnoren.mbs.services.db):
 * registers a DBManager whose files are in the run folder, and writes all DBs when stopped.
 */
package com.zalnoren.mbs.services.db;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {

  private DBManager manager;
  private ServiceRegistration reg;

  public void start(BundleContext bc) {
    manager = new DBManager();
    reg = bc.registerService(DBManager.class.getName(), manager, null);
  }

  public void stop(BundleContext bc) {
    if (reg != null) {
      reg.unregister();
      reg = null;
    }
    if (manager != null) {
      manager.close();
      manager = null;
    }
  }
}
