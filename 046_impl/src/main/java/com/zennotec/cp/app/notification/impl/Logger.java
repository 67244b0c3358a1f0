/*
 * Wraps a ManagedLog held in a static field, so the static debug, info and error methods used
 * across the package write to whichever log the most recent constructor created. Level names are
 * registered by number and the log is set up under the "bje.cp.notification.debug" ID; close
 * releases it and clears the field.
 */
package com.zennotec.cp.app.notification.impl;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

class Logger
{
  public static final String HEADER = "NotificationCenter";
  public static final String LOG_PID = "bje.cp.notification.debug";
  public static final int DEFAULT_LEVEL = 2;
  public static final int DEF2_LEVEL = 3;
  private HashIntObjNS mapping;
  private static ManagedLog log;

  public Logger(BundleContext bc)
  {
    this.mapping = new HashIntObjNS(3);
    this.mapping.put(0, "DEBUG");
    this.mapping.put(1, "PRINT_ON_CONSOLE");
    this.mapping.put(2, "DEFAULT_LEVEL");
    this.mapping.put(3, "DEF2_LEVEL");

    log = new ManagedLog(bc, this.mapping, "bje.cp.notification.debug", null);
  }

  /**
   * isDebugOn checks level 2 and isOn checks level 3, and both report false once the log has been
   * closed.
   */
  public static boolean isDebugOn()
  {
    if (log != null) {
      return log.getLevel(2);
    }
    return false;
  }

  public static boolean isOn()
  {
    if (log != null) {
      return log.getLevel(3);
    }
    return false;
  }

  /**
   * Unlike the checks above, the logging methods use log without a null check, so they must only
   * run while a Logger is open.
   */
  public static void debug(String msg)
  {
    log.logDebug("NotificationCenter", 2, msg, null);
  }

  public static void debug(String msg, int id)
  {
    // Example: msg "ready" with id 5 is logged at level 3 as "NotificationCenter-5: ready".
    log.logDebug("NotificationCenter", 3, new StringBuffer().append("NotificationCenter-").append(id).append(": ").append(msg).toString(), null);
  }

  public static void info(String msg)
  {
    log.logDebug("NotificationCenter", 2, msg, null);
    log.logInfo("NotificationCenter", 2, msg);
  }

  public static void error(String msg)
  {
    log.logError("NotificationCenter", 2, msg, null);
  }

  public static void error(String msg, Throwable t)
  {
    log.logError("NotificationCenter", 2, msg, t);
  }

  public void close() {
    if (log != null) {
      log.close();
    }
    log = null;
    this.mapping = null;
  }
}
