/*
 * Re-exposes Logger's static logging calls as protected static methods visible in this package,
 * each forwarding its arguments unchanged.
 */
package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.Logger;

import org.osgi.framework.BundleContext;

/**
 * Wrapper for {@link com.zennotec.cp.app.gui.Logger} to allow logging from
 * sub-package classes.
 */
public class LoggerEx extends Logger {

  protected static boolean isDebugOn() {
    return Logger.isDebugOn();
  }
  
  protected static void info(String msg) {
    Logger.info(msg);
  }
  
  protected static void debug(String msg) {
    Logger.debug(msg);
  }
  
  protected static void error(String msg) {
    Logger.error(msg);
  }
  
  protected static void error(String msg, Throwable t) {
    Logger.error(msg, t);
  }
  
  /**
   * Private, so no code outside this class can create an instance; only the static methods are
   * used.
   */
  private LoggerEx(BundleContext bc) {
    super(bc);
  }

}
