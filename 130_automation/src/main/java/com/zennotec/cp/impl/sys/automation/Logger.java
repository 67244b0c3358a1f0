package com.zennotec.cp.impl.sys.automation;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.osgi.framework.BundleContext;

/**
 * Wraps a single static ManagedLog shared by every instance; the static methods do nothing while
 * no instance is open, except the error methods, which print to the console.
 */
public class Logger {

  /**
   * The constant for the Log configuration header.
   */
  public static final String HEADER = "Automation Logic Log configuration";

  /**
   * The constant for the Log configuration properties Id.
   */
  public static final String LOG_PID = "automation.logic.debug";

  /**
   * Default debug level.
   */
  public static final int DEFAULT_LEVEL = 2;

  /**
   * Debug level for tracing timers.
   */
  public static final int TIMERS_LEVEL = 3;
  
  /**
   * Used to map desription of properties file with level number.
   */
  private HashIntObjNS mapping = new HashIntObjNS(3);

  /**
   * ManagedLog object for logging.
   */
  private static ManagedLog log;

  private static java.util.Calendar calendar;

  /**
   * Debug flag taken from the configuration manipulator.
   */
  private static final boolean DEBUG_ON = ConfigManipulatorImpl.DEBUG;

  /**
   * Timers debug flag taken from a system property.
   */
  private static final boolean DEBUG_TIMERS = Boolean.getBoolean("bje.automation.timers.debug");

  /**
   * Debug-all flag taken from the configuration manipulator.
   */
  private static final boolean DEBUG_ALL = ConfigManipulatorImpl.DEBUG_ALL;

  /**
   * Constructor method of the class
   */
  public Logger(BundleContext bc) {
    this.mapping.put(0, "DEBUG_ALL");
    this.mapping.put(1, "PRINT_ON_CONSOLE");
    this.mapping.put(2, "DEFAULT_LEVEL");
    this.mapping.put(3, "TIMERS_LEVEL");
    // Each new instance replaces the shared log without closing the previous one.
    log = new ManagedLog(bc, mapping, Logger.LOG_PID, null);
  }

  /**
   *  Tests if default log level is on.
   */
  public static boolean isDebugOn() {
    // A null log, before construction or after close(), means every debug level counts as off.
    return log != null && log.getLevel(DEFAULT_LEVEL);
  }

  /**
   * Tests if the timers log level is on.
   */
  public static boolean isDebugTimersOn() {
    return log != null && log.getLevel(TIMERS_LEVEL);
  }

  /**
   * Tests if the given log level is on.
   */
  public static boolean isDebugOn(int level) {
    return log != null && log.getLevel(level);
  }

  /**
  * Main debug method
  * @param   msg  the debugging string to trace
  */
  public static void debug (String msg) {
    debug(msg, DEFAULT_LEVEL);
  }

  /**
   * Debug method for timers
   * @param   msg  the debugging string to trace
   */
  public static void debugTimers (String msg) {
    debug(msg, TIMERS_LEVEL);
  }

 /**
  * Main debug method
  * @param   msg  the debugging string to trace
  * @param   level  the debugging level
  */
  public static void debug (String msg, int level) {
    if (isDebugOn(level)) {
      log.logDebug(HEADER, level, msg, null);
    }
  }

  public static void error(String msg, Throwable t) {
    if (log != null) {
      log.logError(HEADER, DEFAULT_LEVEL, msg, t);
    } else {
      //If there is no log service is ok
      System.out.println("[ERROR] " + HEADER +": " + msg);
      t.printStackTrace();
    }
  }

  public static void errorTimers(String msg, Throwable t) {
    if (log != null) {
      log.logError(HEADER, TIMERS_LEVEL, msg, t);
    } else {
      //If there is no log service is ok
      System.out.println("[ERROR] " + HEADER +": " + msg);
      t.printStackTrace();
    }
  }

  /**
   * Synchronized because the shared calendar is reused; minutes, seconds and milliseconds are
   * printed without zero padding.
   */
  private static synchronized String getTimePrefix() {
    if (calendar == null) {
      calendar = java.util.Calendar.getInstance(java.util.TimeZone.getDefault(), java.util.Locale.getDefault());
    }
    Date d = calendar.getTime();
    d.setTime(System.currentTimeMillis());
    calendar.setTime(d);
    return "" + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ":" +  calendar.get(Calendar.SECOND) + "." + calendar.get(Calendar.MILLISECOND);
  }

  /**
   * Closes activated log.
   */
   public void close() {
     if (log != null) {
       log.close();
     }
     // Clears the shared static log, so all static methods of every instance fall back to their
     // no-log behaviour.
     log = null;
     mapping = null;
   }

}
