package com.zennotec.cp.app.energy.impl;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * The ManagedLog is static, so the most recently constructed Logger backs every static call.
 */
public class Logger
{

    public final static String    HEADER           = "Energy";
    public final static String    LOG_PID          = "bje.cp.energy.debug";

    public final static int       DEFAULT_LEVEL    = 2;
    private HashIntObjNS          mapping          = new HashIntObjNS(3);
    private static ManagedLog     log              = null;

    
    public Logger(BundleContext bc){
        this.mapping.put(0, "DEBUG_ALL");
        this.mapping.put(1, "PRINT_ON_CONSOLE");
        this.mapping.put(2, "DEFAULT_LEVEL");

        // Levels 0 to 2 are registered under the names in mapping. Logging calls use level 2.
        log = new ManagedLog(bc, this.mapping, LOG_PID, null);
    }
    
    /**
     * Returns false before construction and after close, without touching the log.
     */
    public static boolean isDebugOn() {
        if (log != null) {
            return log.getLevel(DEFAULT_LEVEL);
        }
        return false;
    }

    /**
     * Prints out 'message' if log level 'DEFAULT_LEVEL' is set.
     * 
     * @param message
     */
    public static void debug(String message) {
        // The logging methods need a constructed Logger that has not been closed. Otherwise log is
        // null and the call throws NullPointerException.
        log.logDebug(HEADER, DEFAULT_LEVEL, message, null);
    }

    /**
     * Prints out 'message' in any case.
     * 
     * @param message
     */
    public static void info(String message) {
        log.logInfo(HEADER, DEFAULT_LEVEL, message);
    }

    /**
     * Prints out 'errorMessage' in any case.
     * 
     * @param errorMessage
     */
    public static void error(String errorMessage) {
        log.logError(HEADER, DEFAULT_LEVEL, errorMessage, null);
    }

    public static void error(String errorMessage, Throwable t) {
        log.logError(HEADER, DEFAULT_LEVEL, errorMessage, t);
    }

    /**
     * Has to be called when bundle is stopped
     */
    public void close() {
        if (log != null) {
            log.close();
        }
        // Clearing log makes isDebugOn report false afterwards. A repeated close does nothing.
        log = null;
        mapping = null;
    }
    
   
}
