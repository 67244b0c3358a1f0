/*
 * Wraps one static ManagedLog for the bundle. The constructor maps level numbers to names and
 * creates the log under LOG_PID, and the static methods write to it with the MobileGUI header.
 * Activator.start creates the instance, so the log exists only afterwards. Before that, or after
 * close, isDebugOn and isOn return false, while debug, info and error need a non-null log.
 */
package com.zennotec.cp.impl.gui.mobile;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

class Logger {

    public static final String HEADER = "MobileGUI";
    public static final String LOG_PID = "bje.cp.gui.mobile.debug";

    public static final int DEFAULT_LEVEL = 2;
    public static final int DEF2_LEVEL = 3;

    private HashIntObjNS mapping = new HashIntObjNS(Logger.DEF2_LEVEL);
    private static ManagedLog log;

    public Logger(BundleContext bc) {
        // Names levels 0 to 3 for ManagedLog.
        mapping.put(0, "DEBUG");
        mapping.put(1, "PRINT_ON_CONSOLE");
        mapping.put(Logger.DEFAULT_LEVEL, "DEFAULT_LEVEL");
        mapping.put(Logger.DEF2_LEVEL, "DEF2_LEVEL");
        // create a new ManagedLog
        log = new ManagedLog(bc, mapping, Logger.LOG_PID, null);
    }

    // /////// logging methods ////////////////

    public static boolean isDebugOn() {
        if (log != null) {
            return log.getLevel(Logger.DEFAULT_LEVEL);
        }
        return false;
    }

    public static boolean isOn() {
        if (log != null) {
            return log.getLevel(Logger.DEF2_LEVEL);
        }
        return false;
    }

    public static void debug(String msg) {
        log.logDebug(Logger.HEADER, Logger.DEFAULT_LEVEL, msg, null);
    }

    public static void debug(String msg, int id) {
        // For example, id 7 and message x are logged at DEF2_LEVEL as NotificationCenter-7: x.
        log.logDebug(Logger.HEADER, Logger.DEF2_LEVEL, "NotificationCenter-" + id + ": " + msg, null);
    }

    public static void info(String msg) {
        log.logDebug(Logger.HEADER, Logger.DEFAULT_LEVEL, msg, null);
        // Writes the message twice, once as a debug entry and once as an info entry.
        log.logInfo(Logger.HEADER, Logger.DEFAULT_LEVEL, msg);
    }

    public static void error(String msg) {
        log.logError(Logger.HEADER, Logger.DEFAULT_LEVEL, msg, null);
    }

    public static void error(String msg, Throwable t) {
        log.logError(Logger.HEADER, Logger.DEFAULT_LEVEL, msg, t);
    }

    public void close() {
        if (log != null) {
            log.close();
        }
        // Clearing the static reference also affects every static method, since they all share it.
        log = null;
        mapping = null;
    }
}
