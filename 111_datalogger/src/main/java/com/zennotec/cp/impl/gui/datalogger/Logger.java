package com.zennotec.cp.impl.gui.datalogger;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * Class responsible for logging information.
 * Is closely related to the ManagedLog class.
 */
public class Logger
{
    // the log prefix 
    public static final String HEADER = "DataLogger";
    // the log filter PID 
    public static final String LOG_PID = "bje.cp.gui.log.debug";
    // the log categories
    private HashIntObjNS mapping = new HashIntObjNS(3);
    /**
     * Level used for every message this class logs, and the level checked by isDebugOn().
     */
    public static final int DEFAULT_LEVEL = 2;
    // the managed log
    private static ManagedLog log;
    
    /**
     * Constructor.
     * @param bc the BundleContext
     */
    public Logger(BundleContext bc)
    {
        // Level indices 0 to 2 map to the category names given to ManagedLog; 3 entries match the
        // map's initial capacity.
        mapping.put(0, "DEBUG");
        mapping.put(1, "PRINT_ON_CONSOLE");
        mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");
        
        // The log is static, so a second Logger would replace it and closing either one would
        // close it for all callers.
        log = new ManagedLog(bc, mapping, LOG_PID, null);
    }
    
    /**
     * Check whether the logger's debug flag is turned on
     * @return true if debug is on, false otherwise
     */
    public static boolean isDebugOn()
    {
        // Reports false instead of failing when the logger is not open.
        return log != null ? log.getLevel(DEFAULT_LEVEL) : false;
    }
    
    /**
     * Utility method for setting a debug log.
     * @param msg the message
     */
    public static void debug(String msg)
    {
        // No null check here: calling before start() or after close() throws a
        // NullPointerException.
        log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
    }
    
    /**
     * Utility method for setting an error log without an exception.
     * @param msg the message
     */
    public static void error(String msg)
    {
        log.logError(HEADER, DEFAULT_LEVEL, msg, null);
    }

    /**
     * Utility method for setting an error log with an exception.
     * @param msg the message
     * @param t the exception causing this error 
     */
    public static void error(String msg, Throwable t)
    {
        log.logError(HEADER, DEFAULT_LEVEL, msg, t);
    }
    
    /**
     * Clears the logger. Called when the bundle is stopping.
     */
    public void close()
    {
        if (log != null) {
            log.close();
        }
        log = null;
        // After close() this instance cannot be reused; a new Logger is needed.
        mapping = null;
    }
}
