/*
 * Passes logging calls on to Logger's static methods through protected static wrappers that this
 * package can call. The private constructor keeps instances from being made elsewhere.
 */
package com.zennotec.cp.app.gui.additional.camera;

import com.zennotec.cp.app.gui.Logger;

import org.osgi.framework.BundleContext;

/**
 * Logger helper for camera
 */
public class LoggerEx extends Logger {

  private LoggerEx(BundleContext bc) {
    super(bc);
  }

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

  /**
   * CameraPlayer logs camera failures here with their cause.
   */
  protected static void error(String msg, Throwable t) {
    Logger.error(msg, t);
  }
}
