package com.zennotec.cp.impl.sys.rm.client;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * A wrapper for the API of the ManagedLog and its configuration.
 */
public class Logger {
  /** The header in the log prefix. */  
  public static final String HEADER = "CPRemoteAccessClient";
  /** The service.pid of the ConfigurationAdmin corresponding to log. */  
  public static final String LOG_PID = "bje.cp.rmclient.debug";
  
  /** This is the level which should be used for all messages from this component. */
  public static final int DEFAULT_LEVEL = 2;
  
  /** Maps configuration parameters names with ids. */
  private HashIntObjNS mapping = new HashIntObjNS(3);
  
  /** A static instance of ManagedLog. */
  private static ManagedLog log;
  
  /**
   * Initialize the logger and hold a reference to a logger class,
   * capable to do logging.
   * @param bc the bundle context.
   */
  public Logger(BundleContext bc) {    
    mapping.put(0, "DEBUG_ALL");
    mapping.put(1, "PRINT_ON_CONSOLE");
    mapping.put(2, "REMOTE_ACCESS_CLIENT_LEVEL");    
    // The ManagedLog is stored in a static field, so a second Logger instance replaces the log
    // used by every static method, and closing any instance clears it for all.
    log = new ManagedLog(bc, mapping, LOG_PID, null);    
  }

  /**
   * Checks whether debug is enabled
   */
  public static boolean isDebugOn() {
    // Returns false until a Logger has been constructed and again after close, so callers that
    // guard with this never log on a missing log.
    if (log != null) {
      return log.getLevel(DEFAULT_LEVEL);
    }
    return false;
  }

  /**
   * Write debug message in the log file
   */
  public static void debug(String msg) {
    // Unlike isDebugOn, this does not check for a null log and fails if called before construction
    // or after close.
    log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
  }
  
  /**
   * Write error message in the log file
   */
  public static void error(String msg) {
    log.logError(HEADER, DEFAULT_LEVEL, msg, null);
  }
  
  /**
   * Write error message and exception in the log file
   */
  public static void error(String msg, Throwable t) {
    log.logError(HEADER, DEFAULT_LEVEL, msg, t);
  }
  
  /**
   * Closes the log and releases the mapping.
   */
  public void close() {
    if (log != null) {
      log.close();
    }
    // Cleared so that isDebugOn reports false once the log is closed.
    log = null;
    mapping = null;
  }

}
