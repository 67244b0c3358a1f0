/*
 * Bundle entry point: start creates the shared logger before it registers the backup provider,
 * because the provider logs through that logger. stop undoes this in reverse order and closes the
 * logger last.
 */
package com.zennotec.cp.impl.mprm.backup.agent;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Main activator
 */
public class Activator implements BundleActivator {
  private CPConfigBackup backup = null;
  private Logger logger = null;

  public void start(final BundleContext bc) throws Exception {
    logger = new Logger(bc);
    backup = new CPConfigBackup(bc);
    backup.register();
  }

  public void stop(final BundleContext bc) throws Exception {
    backup.unregister();
    backup = null;
    logger.close();
  }

}
