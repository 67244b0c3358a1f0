/*
 * Wraps one static ManagedLog so that any class in the package can log through static methods once
 * a Logger instance has been created. The constructor maps level numbers to names and opens the
 * log under LOG_PID, and close shuts it and clears the static reference.
 */
package com.zennotec.cp.impl.app.settings;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

class Logger {

    public static final String HEADER = "System Settings";
    public static final String LOG_PID = "bje.cp.settings.debug";

    public static final int DEFAULT_LEVEL = 2;
    public static final int TIME_LEVEL = 4;

    private HashIntObjNS mapping = new HashIntObjNS(3);

    private static ManagedLog log;

    public Logger(BundleContext bc) {
        mapping.put(0, "DEBUG"); // debug on
        mapping.put(1 ,"PRINT_ON_CONSOLE"); // print on console
        mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL"); // default log level
        mapping.put(TIME_LEVEL, "TIME_LEVEL"); // time log level
        log = new ManagedLog(bc, mapping, LOG_PID, null);
    }

    /**
     * The level checks return false before construction or after close. debug and error use the
     * log without a check, so they need a live instance in between.
     */
    public static boolean isDebugOn() {
        if (log != null) {
            return log.getLevel(DEFAULT_LEVEL);
        } else {
            return false;
        }
    }

    public static boolean isTimeDebugOn() {
        if (log != null) {
            return log.getLevel(TIME_LEVEL);
        } else {
            return false;
        }
    }

    public static void debug(String msg) {
        log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
    }

    public static void debugTime(String msg) {
        log.logDebug(HEADER, TIME_LEVEL, msg, null);
    }

    public static void error(String msg) {
        log.logError(HEADER, DEFAULT_LEVEL, msg, null);
    }

    public static void error(String msg, Throwable t) {
        log.logError(HEADER, DEFAULT_LEVEL, msg, t);
    }

    /**
     * Clearing the static log ends logging for the whole package, not only for this instance.
     */
    public void close() {
        if (log != null) {
            log.close();
        }

        log = null;
        mapping = null;
    }

}
