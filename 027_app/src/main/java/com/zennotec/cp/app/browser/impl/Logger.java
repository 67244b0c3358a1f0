/*
 * A static logging facade over one ManagedLog shared by all callers. Constructing a Logger creates
 * the log with three named levels, and close discards it. Every static method checks the log for
 * null, so calls made before construction or after close do nothing and isDebugOn returns false.
 */
package com.zennotec.cp.app.browser.impl;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * Class that handles logging of the events in the application
 */
public class Logger {

    public static final String HEADER = "Browser";
    
    public static final String LOG_PID = "bje.cp.browser.debug";

    /** Debugging */
    public static final int DEFAULT_LEVEL = 2;

    /**
     * Names for levels 0 to 2, handed to ManagedLog when the log is created.
     */
    private HashIntObjNS mapping = new HashIntObjNS(3);

    /**
     * Static, so a second Logger replaces the log for all callers, and close on any instance
     * clears it for everyone.
     */
    private static ManagedLog log;

    public Logger(BundleContext bc) {
        // debugging
        mapping.put(0, "DEBUG_ALL");
        mapping.put(1, "PRINT_ON_CONSOLE");
        mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");

        log = new ManagedLog(bc, mapping, LOG_PID, null);
    }

    public static boolean isDebugOn() {
        return (log != null) && log.getLevel(DEFAULT_LEVEL);
    }

    public static boolean isDebugOn(int level) {
        return (log != null) && log.getLevel(level);
    }

    public static void debug(String msg) {
        debug(DEFAULT_LEVEL, msg);
    }

    public static void debug(int level, String msg) {
        // Like isDebugOn and info, debug and error do nothing before construction or after close.
        if (log != null) {
            // String.valueOf turns a null message into the text "null".
            log.logDebug(HEADER, level, String.valueOf(msg), null);
        }
    }

    public static void error(String msg) {
        error(msg, null);
    }

    public static void error(String msg, Throwable t) {
        if (log != null) {
            // Errors always use DEFAULT_LEVEL; the throwable may be null.
            log.logError(HEADER, DEFAULT_LEVEL, String.valueOf(msg), t);
        }
    }

    public static void info(int level, String message) {
        if (log != null) {
            log.logInfo(HEADER, level, message);
        }
    }

    public void close() {
        if (log != null) {
            log.close();
        }

        // Nulling both fields after closing makes later static calls take the silent path.
        log = null;
        mapping = null;
    }
}
