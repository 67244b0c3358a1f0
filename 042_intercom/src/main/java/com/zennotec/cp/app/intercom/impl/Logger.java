package com.zennotec.cp.app.intercom.impl;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * This is a static logging facade. Calls are valid only after an instance has been built with a
 * bundle context.
 */
public class Logger {

    public static final String HEADER = "Intercom";

    // Log config PID
    public static final String LOG_PID = "bje.cp.intercom.debug";

    // The base logging levels.
    public static final int DEFAULT_LEVEL = 2;

    public static final int INTERCOM_LEVEL = 3;
    
    public static final int DIRECT_OUT_LEVEL = 4;

    public static final int DIRECT_IN_LEVEL = 5;

    public static final int BROADCAST_OUT_LEVEL = 6;

    public static final int BROADCAST_IN_LEVEL = 7;

    // ---------------------------------------------------
    // Fields
    // ---------------------------------------------------

    private HashIntObjNS mapping;

    /**
     * This is static, so the most recently built instance replaces the log used by every class.
     */
    private static ManagedLog log;

    // ---------------------------------------------------
    // Service methods
    // ---------------------------------------------------

    /**
     * Creates new logging helper class.
     * 
     * @param bc the bundle context
     */
    public Logger(BundleContext bc) {
        // The numbers 0 to 7 are the levels that can be switched on through the LOG_PID
        // configuration.
        mapping = new HashIntObjNS(3);
        mapping.put(0, "DEBUG_ALL");
        mapping.put(1, "PRINT_ON_CONSOLE");
        mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");

        mapping.put(INTERCOM_LEVEL, "INTERCOM_LEVEL");
        mapping.put(DIRECT_OUT_LEVEL, "DIRECT_OUT_LEVEL");
        mapping.put(DIRECT_IN_LEVEL, "DIRECT_IN_LEVEL");
        mapping.put(BROADCAST_OUT_LEVEL, "BROADCAST_OUT_LEVEL");
        mapping.put(BROADCAST_IN_LEVEL, "BROADCAST_IN_LEVEL");

        log = new ManagedLog(bc, mapping, LOG_PID, null);
    }

    /**
     * Checks if logging is on for default levels.
     * 
     * @return true if logging for default levels is on, false otherwise
     */
    public static boolean isDebugOn() {
        // If the log is absent, this reports off, so guarded debug calls do nothing before setup
        // and after close.
        return (log != null && log.getLevel(DEFAULT_LEVEL));
    }

    /**
     * Checks if logging is on for specified level.
     * 
     * @param level the logging level check
     * @return true if logging is on for that level, false otherwise
     */
    public static boolean isDebugOn(int level) {
        return (log != null && log.getLevel(level));
    }

    /**
     * Logs the given message.
     * 
     * @param message the logging message
     */
    public static void debug(String message) {
        debug(DEFAULT_LEVEL, message);
    }

    public static void debug(int level, String message) {
        // This has no null check. Called before a Logger exists or after close, it throws, unless
        // guarded with isDebugOn.
        log.logDebug(HEADER, level, String.valueOf(message), null);
    }

    public static void error(String message) {
        error(message, null);
    }

    public static void error(String message, Throwable t) {
        // Errors are always logged at the default level, whatever the caller's own level is.
        log.logError(HEADER, DEFAULT_LEVEL, String.valueOf(message), t);
    }

    public static void info(int level, String message) {
        if (log != null) {
            log.logInfo(HEADER, level, message);
        }
    }

    /**
     * Closes the service.
     */
    public void close() {
        if (log != null) {
            log.close();
        }
        // Closing clears the shared static log, so every class loses logging.
        log = null;
        mapping = null;
    }

}
