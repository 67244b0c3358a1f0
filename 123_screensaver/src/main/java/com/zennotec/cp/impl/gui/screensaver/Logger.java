/*
 * Wraps a ManagedLog built with a three-entry table of level names. The constructor stores the log
 * in a static field, so the static debug and error calls write to the most recently constructed
 * Logger's log until close clears it. Every message is logged at level 2.
 */
package com.zennotec.cp.impl.gui.screensaver;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

class Logger {

    /** Header for all debug messages. */
    public static final String HEADER = "Screen Saver GUI";
    /** Default Log persistent identity */
    public static final String LOG_PID = "bje.cp.screensaver.gui.debug";
    /** Default debug level. */
    public static final int DEFAULT_LEVEL = 2;

    /**
     * The mapping field's initializer runs before this body even though it is declared below, so
     * put works on an existing table.
     */
    public Logger(BundleContext bc) {
        mapping.put(0, "DEBUG");
        mapping.put(1, "PRINT_ON_CONSOLE");
        mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");
        log = new ManagedLog(bc, mapping, LOG_PID, null);
    }

    /** Table with names for each debug level. */
    private HashIntObjNS mapping = new HashIntObjNS(3);
    /** Is the {@link ManagedLog} interface for this application */
    private static ManagedLog log;

    /**
     * Returns false before construction and after close, without touching the log.
     */
    public static boolean isDebugOn() {
        return log == null ? false : log.getLevel(DEFAULT_LEVEL);
    }

    public static void debug(String msg) {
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
        log = null;
        mapping =  null;
    }
}
