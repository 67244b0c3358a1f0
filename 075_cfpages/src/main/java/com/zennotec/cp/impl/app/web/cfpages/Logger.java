package com.zennotec.cp.impl.app.web.cfpages;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * Logger controlled by "bje.cp.cfpagesweb.debug" config var
 */
public class Logger
{
    public static final String HEADER = "CFPagesWebManager";
    /** log PID */
    public static final String LOG_PID = "bje.cp.cfpagesweb.debug";
    /**
     * Every message is logged at level 2, and debug output is on only when that level is enabled.
     */
    public static final int DEFAULT_LEVEL = 2;
    /**
     * This is a mapping of log levels to their names.
     */
    private HashIntObjNS mapping = new HashIntObjNS(3);
    /**
     * Used for printing messages.
     */
    private static ManagedLog log;

    public Logger(BundleContext bundleContext)
    {
        mapping.put(0, "DEBUG");
        mapping.put(1, "PRINT_ON_CONSOLE");
        mapping.put(2, "CP_WEB_CF_LEVEL");
        // The log is static but set by this constructor, so the static methods can be used only
        // after a Logger is constructed.
        log = new ManagedLog(bundleContext, mapping, LOG_PID, null);
    }

    /**
     * Checks if the default log level is on.
     * 
     * @return true if the default log level is on.
     */
    public static boolean isDebugOn()
    {
        // Returns false before construction or after close, so guarded debug calls are skipped
        // then.
        if (log != null)
        {
            return log.getLevel(DEFAULT_LEVEL);
        }
        return false;
    }

    /**
     * Prints a debug message.
     * 
     * @param msg message string to be printed.
     */
    public static void debug(String msg)
    {
        // Unlike isDebugOn, this has no null check on the log; callers guard it with isDebugOn.
        log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
    }

    /**
     * Prints an error message.
     * 
     * @param msg message string to be printed.
     */
    public static void error(String msg)
    {
        log.logError(HEADER, DEFAULT_LEVEL, msg, null);
    }

    /**
     * Prints an error message with its cause.
     * 
     * @param msg message string to be printed.
     */
    public static void error(String msg, Throwable t)
    {
        log.logError(HEADER, DEFAULT_LEVEL, msg, t);
    }

    /**
     * Cleans the Logger
     */
    public void close()
    {
        if (log != null)
            log.close();
        // Clears the shared static log, which silences every other user of this class.
        log = null;
        mapping = null;
    }
}
