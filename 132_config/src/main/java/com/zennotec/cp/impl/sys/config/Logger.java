package com.zennotec.cp.impl.sys.config;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * Static facade over one shared ManagedLog. isDebugOn and info check for a missing log, but debug
 * and error do not and throw NullPointerException before the constructor runs or after close.
 */
public class Logger {
    /**
     * The default logger header used when logging.
     */
    public final static String HEADER = "CPConfigManager";
    /**
     * The log PID.
     */
    public final static String LOG_PID = "bje.cp.configmanager.debug";
    /**
     * The default log level.
     */
    public final static int CP_CONFIG_MANAGER_LEVEL = 2;
    /**
     * These three derived levels come to 3, 4 and 5; the importer's LOG_LEVEL of 3 matches the
     * importer level.
     */
    public final static int CP_CONFIG_MANAGER_IMPORTER_LEVEL = CP_CONFIG_MANAGER_LEVEL + 1;
    public final static int CP_CONFIG_MANAGER_EXPORTER_LEVEL = CP_CONFIG_MANAGER_LEVEL + 2;
    public final static int CP_CONFIG_MANAGER_UTILS_LEVEL = CP_CONFIG_MANAGER_LEVEL + 3;
    /**
     * The log level mapping.
     */
    private HashIntObjNS mapping = new HashIntObjNS(3);

    /**
     * The logger used for logging.
     */
    private static ManagedLog log;

    /**
     * Constructor.
     */
    public Logger(BundleContext bc) {
        mapping.put(0, "DEBUG_ALL");
        mapping.put(1, "PRINT_ON_CONSOLE");
        mapping.put(CP_CONFIG_MANAGER_LEVEL, "CP_CONFIG_MANAGER_LEVEL");
        mapping.put(CP_CONFIG_MANAGER_IMPORTER_LEVEL, "CP_CONFIG_MANAGER_IMPORTER_LEVEL");
        mapping.put(CP_CONFIG_MANAGER_EXPORTER_LEVEL, "CP_CONFIG_MANAGER_EXPORTER_LEVEL");
        mapping.put(CP_CONFIG_MANAGER_UTILS_LEVEL, "CP_CONFIG_MANAGER_UTILS_LEVEL");
        // Each constructor call replaces the shared static log without closing the previous one.
        log = new ManagedLog(bc, mapping, LOG_PID, null);
    }

    /**
     * Tells if debugging is on.
     *
     * @param level Compare with this level
     *
     * @return true if debug is on
     */
    public static boolean isDebugOn(int level) {
        if (log != null) {
            return log.getLevel(level);
        }
        return false;
    }

    /**
     * Write a debug message to the log.
     *
     * @param level The loglevel to be used when logging.
     * @param msg The debug message to print.
     */
    public static void debug(int level, String msg) {
        // Callers guard this call with isDebugOn, which also makes sure log is set.
        log.logDebug(HEADER, level, msg, null);
    }

    /**
     * Write a info message to the log.
     *
     * @param level The loglevel to be used when logging.
     * @param message The message to print
     */
    public static void info(int level, String message) {
        if (log != null) {
            log.logInfo(HEADER, level, message);
        }
    }

    /**
     * Log an error message.
     *
     * @param level The loglevel to be used when logging.
     * @param msg The error message to print.
     */
    public static void error(int level, String msg) {
        log.logError(HEADER, level, msg, null);
    }

    /**
     * Log an error message.
     *
     * @param level The loglevel to be used when logging.
     * @param msg The error message to print with exception stacktrace etc.
     */
    public static void error(int level, String msg, Throwable t) {
        log.logError(HEADER, level, msg, t);
    }

    /**
     * Closes the logger.
     */
    public void close() {
        if (log != null) {
            log.close();
        }
        // Clearing the static field makes later debug and error calls fail from any instance.
        log = null;
        mapping = null;
    }
}
