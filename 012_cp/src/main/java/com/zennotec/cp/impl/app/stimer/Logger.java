package com.zennotec.cp.impl.app.stimer;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * <p> Logging utility. Represents an instance of the <code>ManagedLog</code>
 * which is used for obtaining and setting debug messages in the application.
 * Debugging on the level of the bundle can be turned on and off using the
 * <code>ConfigurationAdmin</code> service, by managing the value of the
 * bje.cp.short.timer.debug property.
 *  </p>
 */
class Logger {

  /**
   * Header used for logging.
   */
  public static final String HEADER = "ShortTimer";

  /**
   * The persistent identifier of the service which is used for getting
   * configuration information from the Configuration Administration service.
   */
  public static final String LOG_PID = "bje.cp.short.timer.debug";

  /**
   * Default level of log messages.
   */
  public static final int DEFAULT_LEVEL = 2;

  /**
   * Mapping of the names of the log message levels.
   */
  private HashIntObjNS mapping = new HashIntObjNS(3);
  
  /**
   * Static so the static logging methods can reach it; each Logger constructor call replaces it,
   * so only the latest instance's log is used.
   */
  private static ManagedLog log;

  /**
   * Instantiates this class and updates the value of the <code>log</code>
   * variable.
   *
   * @param bc - the <code>BundleContext</code>
   */
  public Logger(BundleContext bc) {
    // Level indexes 0 to 2 are named here for the ManagedLog configuration; debug checks index 2.
    mapping.put(0, "DEBUG");
    mapping.put(1, "PRINT_ON_CONSOLE");
    mapping.put(2, "DEFAULT_LEVEL");

    log = new ManagedLog(bc, mapping, LOG_PID, null);
  }

  /**
   * Returns whether or not debugging is turned on.
   * 
   * @return <code>true</code> if debugging is turned on (at the level of the
   *         whole bundle), <code>false</code> - otherwise.
   */
  public static boolean isDebugOn() {
    // log is null before any Logger is built and after close(), so debug output is suppressed
    // then.
    if (null != log) {
      return log.getLevel(2);
    }

    return false;
  } 

  /**
   * Used for logging a debug message; the message is logged on level 2
   * when debugging is turned on.
   *
   * @param msg -
   *            the debug message that will be printed
   */
  public static void debug(String msg) {
      if (isDebugOn()) {
          log.logDebug(HEADER, 2, msg, null);
      }
  }

  /**
   * Used for logging an error message; the message is logged on level 2.
   *
   * @param msg -
   *            the error message that will be printed
   */
  public static void error(String msg) {
          // Unlike debug, this does not check for null, so calling it before construction or after
          // close() throws a NullPointerException.
          log.logError(HEADER, 2, msg, null);
      }

  /**
   * Used for logging an error message; the message is logged on level 2
   * together with the given exception.
   *
   * @param msg -
   *            the error message that will be printed
   * @param t
   *            - the exception that occured
   */
  public static void error(String msg, Throwable t) {
          log.logError(HEADER, 2, msg, t);
      }

  /**
   * Closes this working instance by closing the managed log.
   */
  public void close() {
    // close() clears the shared static log, so later static error calls from any thread will fail.
    if (null != log) {
      log.close();
    }
    log = null;
    mapping = null;
  }
}
