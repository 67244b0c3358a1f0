package com.zennotec.cp.impl.sys.cloudservices;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * Utility class for logging.
 */
public class Logger {
    /**
     * Constants used in the logging.
     */
    public static final String HEADER = "BJE Cloud Services";
    public static final String LOG_PID = "bje.cp.cloud.debug";
    /**
     * Passed as the level on every debug and error call below.
     */
    public static final int DEFAULT_LEVEL = 2;

    private HashIntObjNS mapping;
    private static ManagedLog log;

    public Logger(final BundleContext bc) {
        // Level numbers map to names for ManagedLog: 0 DEBUG, 1 PRINT_ON_CONSOLE, 2 DEFAULT_LEVEL.
        this.mapping = new HashIntObjNS(3);
        this.mapping.put(0, "DEBUG");
        this.mapping.put(1, "PRINT_ON_CONSOLE");
        this.mapping.put(2, "DEFAULT_LEVEL");
        // Held in a static field, so the most recently built Logger replaces the log that all
        // static methods use.
        Logger.log = new ManagedLog(bc, this.mapping, Logger.LOG_PID, null);
    }

    /**
     * Checks whether the debug level is on.
     * @return true if the debug level is on, false otherwise.
     **/
    public static boolean isDebugOn() {
        if(Logger.log != null) {
            return Logger.log.getLevel(2);
        }
        return false;
    }


    /**
     * Logs a debug message.
     * @param msg the debug message.
     **/
    public static void debug(final String msg) {
        // Throws NullPointerException when called before the constructor or after close, since log
        // is then null; isDebugOn alone checks for that.
        Logger.log.logDebug(Logger.HEADER, Logger.DEFAULT_LEVEL, msg, null);
    }

    /**
     * Logs an error message.
     * @param msg the error message.
     **/
    public static void error(final String msg) {
        Logger.log.logError(Logger.HEADER, Logger.DEFAULT_LEVEL, msg, null);
    }

    /**
     * Logs an error message.
     * @param msg the error message.
     * @param t - the error.
     **/
    public static void error(final String msg, final Throwable t) {
        Logger.log.logError(Logger.HEADER, Logger.DEFAULT_LEVEL, msg, t);
    }

    /**
     * Closes the logger.
     **/
    public void close() {
        if(Logger.log != null) {
            Logger.log.close();
        }
        // Cleared even when already null, so the static methods fail after close.
        Logger.log = null;
        this.mapping = null;
    }

}
