/*
 * Wraps one ManagedLog with three named levels behind static methods the other classes call. The
 * log is a static field, so the latest constructor replaces it, and before construction or after
 * close every static method does nothing and isDebugOn returns false.
 */
package com.zennotec.cp.impl.app.wtimer;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

class Logger {

  public static final String HEADER = "WeeklyTimer";
  public static final String LOG_PID ="bje.cp.wtimer.debug";
  public static final int DEFAULT_LEVEL = 2;
  private HashIntObjNS mapping = new HashIntObjNS(3);
  private static ManagedLog log;

  public Logger(BundleContext bc) {

    mapping.put(0, "DEBUG");
    mapping.put(1, "PRINT_ON_CONSOLE");
    mapping.put(2, "DEFAULT_LEVEL");

    log = new ManagedLog(bc, mapping, LOG_PID, null);
  }

  /**
   * Asks whether level 2 is on, the same level debug writes at.
   */
  public static boolean isDebugOn() {
    if (log != null) {
      return log.getLevel(DEFAULT_LEVEL);
    } else {
      return false;
    }
  }

  public static void debug(String msg) {
    if (log == null)
      return;
    log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);

  }
  public static void error(String msg) {
    if (log == null)
      return;
    log.logError(HEADER, DEFAULT_LEVEL, msg, null);

  }
  public static void error(String msg, Throwable t) {
    if (log == null) {
      return;
    }
    log.logError(HEADER, DEFAULT_LEVEL, msg, t);
  }

  /**
   * Clears the shared static log, so logging stops for every caller, not only this instance.
   */
  public void close() {
    if (log != null) {
      log.close();
    }
    log = null;
    mapping = null;

  }
}
