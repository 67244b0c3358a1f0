/*
 * Wraps a ManagedLog under the "System Settings" header, mapping the level numbers to names under
 * the LOG_PID id. All logging methods are static and share one log field that the constructor
 * fills, so a Logger must be built first; Activator.start does this. isDebugOn and isTimeDebugOn
 * return false while no log exists, but debug and error assume it exists.
 */
package com.zennotec.cp.app.settings.impl;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * Logging implementation class
 */

class Logger {
  public static final String HEADER = "System Settings";
  public static final String LOG_PID = "bje.cp.settings.debug";
  public static final int DEFAULT_LEVEL = 2;
  public static final int TIME_LEVEL = 4;

  private HashIntObjNS mapping = new HashIntObjNS(3);

  private static ManagedLog log;

  public Logger(BundleContext bc) {
    mapping.put(0, "DEBUG_ALL");
    mapping.put(1, "PRINT_ON_CONSOLE");
    mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");
    mapping.put(TIME_LEVEL, "TIME_LEVEL");
    // The static field is replaced on each construction, so the newest Logger instance decides
    // where every static call goes.
    log  = new ManagedLog(bc, mapping, LOG_PID, null);
  }

  public static boolean isDebugOn() {
    if (log != null)
      return log.getLevel(DEFAULT_LEVEL);
    else
      return false;
  }

  public static boolean isTimeDebugOn() {
    if (log != null)
      return log.getLevel(TIME_LEVEL);
    else
      return false;
  }

  public static void debug(String msg) {
    log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
  }

  public static void debugTime(String msg) {
    log.logDebug(HEADER, TIME_LEVEL, msg, null);
  }

  public static void error(String msg) {
    log.logError(HEADER, DEFAULT_LEVEL, msg, null);
  }

  public static void error(String msg, Throwable t) {
    log.logError(HEADER, DEFAULT_LEVEL, msg, t);
  }

  /**
   * Clears the static log, so isDebugOn reports false after close until a new Logger is
   * constructed.
   */
  public void close() {
    if (log != null)
      log.close();
    log = null;
    mapping = null;
  }
}
