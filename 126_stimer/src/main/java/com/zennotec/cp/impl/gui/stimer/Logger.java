package com.zennotec.cp.impl.gui.stimer;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * Enables or disables debugging by setting a "bje.cp.short.timer.gui.debug" Config Admin variable.
 */
class Logger
    {

    /** Prefix header. */
    public static final String HEADER = "ShortTimerGUI";

    /** Config Admin value of Log PID to retrieve. */
    public static final String LOG_PID = "bje.cp.short.timer.gui.debug";

    /** Default log level. */
    public static final int DEFAULT_LEVEL = 2;

    /** Holds the log levels */
    private HashIntObjNS mapping = new HashIntObjNS(3);

    /** Logger instance */
    private static ManagedLog log;

    /**
     * Create a Logger instance using Config Admin
     *
     * @param bc
     *            bundle context
     */
    public Logger(BundleContext bc)
        {
        // Levels 0 and 1 are named here but only DEFAULT_LEVEL is queried or logged by this class.
        mapping.put(0, "DEBUG");
        mapping.put(1, "PRINT_ON_CONSOLE");
        mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");
        // The log is static, so each new Logger replaces the one used by all static methods.
        log = new ManagedLog(bc, mapping, LOG_PID, null);
        }

    /**
     * Tells whether debugging is currently on
     *
     * @return true if debugging is on
     */
    public static boolean isDebugOn()
        {
        if (log != null)
            {
            // Debug output depends on the configured level under LOG_PID, not on a flag in this
            // class.
            return log.getLevel(DEFAULT_LEVEL);
            }
        else
            {
            return false;
            }
        }

    /**
     * Print debug message if debugging is on
     *
     * @param msg
     *            message to print if debugging is on
     */
    public static void debug(String msg)
        {
        if (Logger.isDebugOn())
            {
            log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
            }
        }

    /**
     * Print error message
     *
     * @param msg
     *            message to print
     */
    public static void error(String msg)
        {
        // No null check here: calling error before a Logger is built, or after close, throws
        // NullPointerException.
        log.logError(HEADER, DEFAULT_LEVEL, msg, null);
        }

    /**
     * Print error message and throwable information
     *
     * @param msg
     *            message to print
     * @param t
     *            throwable
     */
    public static void error(String msg, Throwable t)
        {
        log.logError(HEADER, DEFAULT_LEVEL, msg, t);
        }

    /**
     * Release logger resources
     */
    public void close()
        {
        if (log != null)
            {
            log.close();
            }
        // Clearing the static field makes isDebugOn return false and debug a no-op afterwards.
        log = null;
        mapping = null;
        }

    }
