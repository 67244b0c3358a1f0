package com.zennotec.cp.impl.app.mplayer2;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * Static facade over one ManagedLog. The log is only created by the constructor, and every static
 * call is a silent no-op until then or after close.
 */
public class Logger {

  // the application identification, used as header for logging
  public static final String HEADER = "MPlayer";

  // the LOG IDENTIFICATION STRING object
  public static final String LOG_PID = "bje.cp.app.media.debug";

  // the default level is used for ...
  // ... the toplevel debugging (if on, than complete application debugging is
  // on)
  // ... the not classified errors (all errors are on the highest level
  // == DEFAULT_LEVEL, so if you see errors turn this level on for debugging)
  public static final int DEFAULT_LEVEL = 2;

  // some additional levels for any kind of issues
  public static final int META_INFO_LEVEL = 3; // e.g. metadata infos

  private HashIntObjNS mapping = new HashIntObjNS(3);

  /**
   * Static but set per instance: a second Logger replaces the log used by all static methods, and
   * closing any instance disables logging for everyone.
   */
  private static ManagedLog log;

  // constructor
  public Logger(BundleContext bc) {
    // create the mapping of level numbers to level names
    mapping.put(0, "DEBUG");
    // Level numbers 0..3 are the keys handed to ManagedLog. They must match DEFAULT_LEVEL (2) and
    // META_INFO_LEVEL (3) above.
    mapping.put(1, "PRINT_ON_CONSOLE");
    mapping.put(2, "DEFAULT_LEVEL");
    mapping.put(3, "META_INFO_LEVEL");

    log = new ManagedLog(bc, mapping, LOG_PID, null);
  }

  // returns true if the application logging at the default debug level
  // is at least on, otherwise it returns false
  public static boolean isDebugOn() {
    // Debug checks report false while no log exists, so callers can guard message building
    // cheaply.
    if (log != null)
      return log.getLevel(DEFAULT_LEVEL);
    return false;
  }

  // returns true if the application logging at the given level is
  // at least on, otherwise it returns false
  public static boolean isDebugOn(int level) {
    if (log != null)
      return log.getLevel(level);
    return false;
  }

  // print a debug message with the default level
  public static void debug(String message) {
    if (log != null)
      log.logDebug(HEADER, DEFAULT_LEVEL, message, null);
  }

  // print a debug message at the given level
  public static void debug(int level, String message) {
    if (log != null)
      log.logDebug(HEADER, level, message, null);
  }

  // print an error message with the default level
  public static void error(String message) {
    if (log != null)
      log.logError(HEADER, DEFAULT_LEVEL, message, null);
  }

  // print an error message at the given level
  public static void error(int level, String message) {
    if (log != null)
      log.logError(HEADER, level, message, null);
  }

  // print an error message with the default level
  public static void error(String message, Throwable t) {
    if (log != null)
      log.logError(HEADER, DEFAULT_LEVEL, message, t);
  }

  // print an error message at the given level
  public static void error(int level, String message, Throwable t) {
    if (log != null)
      log.logError(HEADER, level, message, t);
  }

  // close loggin
  public void close() {
    if (log != null)
      log.close();
    // Cleared even if close was already called, so repeated close is harmless. The instance cannot
    // be reused afterwards because mapping is null.
    log = null;
    mapping = null;
  }
}
