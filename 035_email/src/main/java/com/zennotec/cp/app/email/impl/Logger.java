package com.zennotec.cp.app.email.impl;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * Email application log class.
 * <p>
 * 
 */
class Logger {

  public static final String HEADER = "EMail";

  public static final String LOG_PID = "bje.cp.email.debug";

  public static final int DEFAULT_LEVEL = 2;

  /**
   * Maps log level numbers to the names ManagedLog shows.
   */
  private HashIntObjNS mapping = new HashIntObjNS(3);

  /**
   * Static, so every instance shares one log; a new Logger replaces the previous one.
   */
  private static ManagedLog log;

  /**
   * Create Logger instance
   * 
   * @param bc
   *            Bundle context
   */
  public Logger(BundleContext bc) {
    mapping.put(0, "DEBUG_ALL");
    mapping.put(1, "PRINT_ON_CONSOLE");
    mapping.put(2, "DEFAULT_LEVEL");

    log = new ManagedLog(bc, mapping, LOG_PID, null);

  }

  /**
   * Return 'true' if the system debug notification is enabled.
   * 
   * @return
   */
  public static boolean isDebugOn() {
    if (log != null) {
      return log.getLevel(DEFAULT_LEVEL);
    } else {
      return false;
    }
  }

  /**
   * Log debugging information.
   * 
   * @param msg
   *            the message
   */
  public static void debug(String msg) {
    if (isDebugOn()) {
      log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
    }
  }

  /**
   * Log error information.
   * 
   * @param msg
   */
  public static void error(String msg) {
    // Unlike debug, this throws if the log was never created or is closed.
    log.logError(HEADER, DEFAULT_LEVEL, msg, null);
  }

  /**
   * Log error information.
   * 
   * @param msg
   *            the message
   * @param t
   *            the exception to log
   */
  public static void error(String msg, Throwable t) {
    // A null message is logged as an empty string.
    log.logError(HEADER, DEFAULT_LEVEL, (msg == null ? "" : msg), t);
  }

  public void close() {
    if (log != null) {
      log.close();
    }
    log = null;
    mapping = null;
  }
}
