package com.zennotec.cp.app.impl.browser;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * Provides functions for logging errors and debug information.
 */
class Logger {

  public static final String HEADER = "BROWSERCORE";
  public static final String LOG_PID = "bje.cp.browser.debug";
  /**
   * Read once at class load; when true, every check reports on and all messages also go to
   * standard output.
   */
  public static boolean DEBUG_ALL = Boolean.getBoolean(LOG_PID);

  public static final int DEFAULT_LEVEL = 2;
  public static final int INOUT_LEVEL = 3;

  /**
   * Maps level numbers to the names handed to ManagedLog; levels 2 and 3 are the ones queried
   * below.
   */
  private HashIntObjNS mapping = new HashIntObjNS(4);

  private static ManagedLog log;

  /**
   * Initializes a new Logger
   */
  public Logger(BundleContext bc) {
    mapping.put(0, "DEBUG");
    mapping.put(1, "PRINT_ON_CONSOLE");
    mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");
    mapping.put(INOUT_LEVEL, "INOUT_LEVEL");
    // The log is static, so a second Logger replaces the log used by all static methods.
    log = new ManagedLog(bc, mapping, LOG_PID, null);
  }

  /**
   * Returns true for in out.
   */
  public static boolean isInOutOn() {
    // Before a Logger is constructed or after close, only DEBUG_ALL can turn tracing on.
    if (DEBUG_ALL) {
      return true;
    } else if (log != null) {
      return log.getLevel(INOUT_LEVEL);
    } else {
      return false;
    }
  }

  /**
   * Returns true for debug log.
   */
  public static boolean isDebugOn() {
    if (DEBUG_ALL) {
      return true;
    } else if (log != null) {
      return log.getLevel(DEFAULT_LEVEL);
    } else {
      return false;
    }
  }

  /**
   * Prints text into the debug log file and/or console.
   * 
   * @param s
   *          the string to be logged
   */
  public static void debug(String s) {
    if (DEBUG_ALL) {
      System.out.println("D/Browser: " + s);
    }
    if (log != null) {
      log.logDebug(HEADER, DEFAULT_LEVEL, s, null);
    }
  }

  /**
   * Prints an error message into the error log file and/or console.
   * 
   * @param s
   *          the string to be logged
   */
  public static void error(String s) {
    if (DEBUG_ALL) {
      System.out.println("E/Browser: " + s);
    }
    if (log != null) {
      log.logError(HEADER, DEFAULT_LEVEL, s, null);
    }
  }

  /**
   * Prints an error message and or stack trace info into the error log file and/or
   * console.
   * 
   * @param s
   *          the string to be logged
   * @param t
   *          the exception to be logged
   */
  public static void error(String s, Throwable t) {
    if (DEBUG_ALL) {
      System.out.println("E/Browser: " + s);
      if (t != null) {
        t.printStackTrace();
      }
    }
    if (log != null) {
      log.logError(HEADER, DEFAULT_LEVEL, s, t);
    }
  }

  /**
   * Closes the log.
   */
  public void close() {
    if (log != null) {
      log.close();
    }
    // Static methods check log for null, so after close they stay silent unless DEBUG_ALL is set.
    log = null;
    mapping = null;
  }
}
