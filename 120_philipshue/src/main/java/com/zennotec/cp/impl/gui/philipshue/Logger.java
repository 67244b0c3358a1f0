package com.zennotec.cp.impl.gui.philipshue;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * Provides logging functionality for the implementation bundle.
 */
public class Logger {

    /**
     * The log header
     */
    public static final String HEADER = "Philips Hue Bridge";
    
    /**
     * The log service PID
     */
    public static final String LOG_PID = "bje.cp.gui.philipshue.debug";
    
    /**
     * The debug log level ID
     */
    private static final int DEBUG = 0;
    private static final int PRINT_ON_CONSOLE = 1;
    public static final int DEFAULT_LEVEL = 2;
    
    /**
     * Mapping for log levels
     */
    private HashIntObjNS mapping = new HashIntObjNS(3);

    /**
     * The private ManagedLog instance
     */
    private static ManagedLog log;
    
    /**
     * Creates a new logger.
     * 
     * @param bc the bundle context
     */
    public Logger(BundleContext bc) {
        mapping.put(DEBUG, "DEBUG");
        mapping.put(PRINT_ON_CONSOLE, "PRINT_ON_CONSOLE");
        mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");
        
        // The log is held in a static field, so a second Logger replaces the first one for every
        // static caller.
        log = new ManagedLog(bc, mapping, LOG_PID, null);
    }
    
    /**
     * Returns false before the constructor has run or after close, so callers can guard debug
     * output without a null check.
     */
    public static boolean isDebugOn() {
        if (log != null) {
            return log.getLevel(DEFAULT_LEVEL);
        }
        return false;
    }
    
    /**
     * These static methods throw NullPointerException if called before the constructor or after
     * close, because log is null then.
     */
    public static void debug(String msg) {
        log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
    }
    
    public static void error(String msg) {
        log.logError(HEADER, DEFAULT_LEVEL, msg, null);
    }
    
    public static void error(String msg, Throwable t) {
        log.logError(HEADER, DEFAULT_LEVEL, msg, t);
    }
    
    /**
     * Clears the static log so isDebugOn reports false after the bundle stops.
     */
    public void close() {
        if (log != null) {
            log.close();
        }
        log = null;
        mapping = null;
    }
    
}
