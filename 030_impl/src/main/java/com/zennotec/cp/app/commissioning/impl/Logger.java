package com.zennotec.cp.app.commissioning.impl;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * Logger class, which wraps the ManagedLog instance and delegates its method
 * calls to the instance.
 */
class Logger {

    public static final String HEADER = "update";

    public static final String LOG_PID = "bje.cp.update.debug";

    /**
     * Level 2 is both the threshold checked by isDebugOn and the level every message is logged at.
     */
    public static final int DEFAULT_LEVEL = 2;

    private HashIntObjNS mapping = new HashIntObjNS(3);

    /**
     * The log is static, so all static methods share whichever instance was created last, and
     * close() clears it for every caller.
     */
    private static ManagedLog log;

    /**
     * Initializes a new logger and in addition assigns to the debug levels
     * appropriate names.
     * 
     * @param bc
     *            the bundle context
     */
    public Logger(BundleContext bc) {
        mapping.put(0, "DEBUG_ALL");
        mapping.put(1, "PRINT_ON_CONSOLE");
        mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");
        log = new ManagedLog(bc, mapping, LOG_PID, null);
    }

    /**
     * @return true if debug info should be logged, depending on the specified
     *         debug level greater or equal
     */
    public static boolean isDebugOn() {
        // Before construction or after close() debug output is dropped quietly instead of failing.
        if (log != null) {
            return log.getLevel(DEFAULT_LEVEL);
        }
        return false;
    }

    /**
     * Logs a specific debug message.
     * 
     * @param msg
     *            the debug message
     */
    public static void debug(String msg) {
        if (isDebugOn()) {
            log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
        }
    }

    /**
     * Logs an error message.
     * 
     * @param msg
     *            the error message
     */
    public static void error(String msg) {
        // Unlike debug, the error methods do not check for null, so calling them before
        // construction or after close() throws NullPointerException.
        log.logError(HEADER, DEFAULT_LEVEL, msg, null);
    }

    /**
     * Logs an exception.
     * 
     * @param msg
     *            the error message
     * @param t
     *            the throwable, which is an exception
     */
    public static void error(String msg, Throwable t) {
        log.logError(HEADER, DEFAULT_LEVEL, msg, t);
    }

    /**
     * Clear all used memory and reset the objects.
     */
    public void close() {
        if (log != null) {
            log.close();
        }
        // Resetting to null lets isDebugOn report false once the log is closed.
        log = null;
        mapping = null;
    }

}
