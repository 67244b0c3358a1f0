package com.zennotec.cp.impl.app.web.cf;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * Static methods route through one shared log. Constructing a second Logger replaces that log for
 * all callers.
 */
public class Logger {

  /* The debug header. */
  public static final String HEADER = "CFWebManager";

  /* The logger PID */
  public static final String LOG_PID = "bje.cp.cfweb.debug";

  /* The configuration level used for logging. */
  public static final int DEFAULT_LEVEL = 2;

  /* Map configuration levels to Strings used for
   * displaying debug messages. */
  private HashIntObjNS mapping = new HashIntObjNS(3);

  /*
   * The debug log instance. It will be responsible for logging debug
   * information into the system.
   */
  private static ManagedLog log;

  public Logger(BundleContext bc) {
    mapping.put(0, "DEBUG");
    mapping.put(1, "PRINT_ON_CONSOLE");
    mapping.put(2, "CP_WEB_CF_LEVEL");
    // Mapping index 2 matches DEFAULT_LEVEL, which every static method logs at.
    log = new ManagedLog(bc, mapping, LOG_PID, null);
  }

  /*
   * Returns whether the default log level is activated.
   */
  public static boolean isDebugOn() {
    // This returns false before construction or after close(), so guarding with this method keeps
    // the other static calls from running on a null log.
    if(log != null) {
      return log.getLevel(DEFAULT_LEVEL);
    }
    return false;
  }

  public static void debug(String msg) {
    // There is no null check here. Callers must test isDebugOn() first, or the call fails after
    // close().
    log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
  }

  public static void error(String msg) {
    log.logError(HEADER, DEFAULT_LEVEL, msg, null);
  }

  public static void error(String msg, Throwable t) {
    log.logError(HEADER, DEFAULT_LEVEL, msg, t);
  }
  
  public void close() {
    if (log != null) {
      log.close();
    }
    // This clears the shared static log, so every later isDebugOn() returns false until a new
    // Logger is built.
    log = null;
    mapping = null;
  }
}
