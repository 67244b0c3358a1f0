/*
 * Wraps a ManagedLog in static methods so any class in the bundle can log without holding an
 * instance. The constructor fills the level-name mapping and replaces the shared log. close
 * releases the log and clears it to null. info and isDebugOn check for a null log, but debug and
 * error do not, so they need a constructed, unclosed Logger.
 */
package com.zennotec.cp.impl.mprm.backup.agent;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * ManagedLog wrapper for this bundle
 */
public class Logger {
  public static final String HEADER = "MPRMBackupAgent";
  public static final String LOG_PID = "bje.cp.mprm.backup.agent.debug";
  public static final int DEFAULT_LEVEL = 4;

  /**
   * Maps level numbers to names for ManagedLog. Every message in this class is logged at
   * DEFAULT_LEVEL.
   */
  private HashIntObjNS mapping = new HashIntObjNS(3);

  private static ManagedLog log;

  public Logger(final BundleContext bc) {
    mapping.put(0, "DEBUG");
    mapping.put(1, "PRINT_ON_CONSOLE");
    mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");
    log = new ManagedLog(bc, mapping, LOG_PID, null);
  }

  public static boolean isDebugOn() {
    if (log != null) {
      return log.getLevel(DEFAULT_LEVEL);
    }
    return false;
  }

  public static void debug(final String msg) {
    log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
  }

  public static void info(final String message) {
    if (log != null) {
      log.logInfo(HEADER, DEFAULT_LEVEL, message);
    }
  }

  public static void error(final String msg) {
    log.logError(HEADER, DEFAULT_LEVEL, msg, null);
  }

  public static void error(final String msg, final Throwable t) {
    log.logError(HEADER, DEFAULT_LEVEL, msg, t);
  }

  public void close() {
    if (log != null) {
      log.close();
    }
    log = null;
    mapping = null;
  }

}
