package com.zennotec.cp.impl.gui.cloudservices;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * Log class for the Cloud Services, used to output debugging information.
 */
public class Logger {
    /** Constant - used for generating debug output for this package. */
    public static final String HEADER = "Cloud Services";
    /** PID of the managed log. */
    public static final String LOG_PID = "bje.cp.gui.cloud.debug";
    /** The default logging level. */
    public static final int DEFAULT_LEVEL = 2;
    /** Translate constants into string descriptions. */
    private HashIntObjNS mapping = new HashIntObjNS(3);
    /** The actual log - using a default logging level of {@link #DEFAULT_LEVEL} */
    private static ManagedLog log;

    /**
     * Create a new logger.<p>
     *
     * The entries of the logging map {@link #mapping} must use the same levels as the log calls,
     * which use {@link #DEFAULT_LEVEL}.
     *
     * @param bc an OSGi bundle context
     */
    public Logger(BundleContext bc) {
        mapping.put(0, "DEBUG");
        mapping.put(1, "PRINT_ON_CONSOLE");
        mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");
        // Replaces any log made by an earlier Logger instance without closing it.
        log = new ManagedLog(bc, mapping, LOG_PID, null);
    }

    /**
     * @return true if the level has been turned on and we should perform debugging stuff, false otherwise
     */
    public static boolean isDebugOn() {
        // Reports false before a Logger is made or after close.
        if (log != null) {
            return log.getLevel(DEFAULT_LEVEL);
        }
        return false;
    }

    /**
     * Log a debug message
     *
     * @param msg a debug message
     */
    public static void debug(String msg) {
        // Unlike isDebugOn, this assumes a live log and fails before construction or after close.
        log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
    }

    /**
     * Log an error message.
     *
     * @param msg an error message
     */
    public static void error(String msg) {
        log.logError(HEADER, DEFAULT_LEVEL, msg, null);
    }

    /**
     * Log an error message
     *
     * @param msg an error message
     * @param t a throwable to extract a stack trace from
     */
    public static void error(String msg, Throwable t) {
        log.logError(HEADER, DEFAULT_LEVEL, msg, t);
    }

    /** Close the log */
    public void close() {
        if(log != null) {
            log.close();
        }
        // Cleared even when already null, so later static calls see no log.
        log = null;
        mapping = null;
    }
}
