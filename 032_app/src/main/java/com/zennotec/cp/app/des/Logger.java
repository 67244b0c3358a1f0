/*
 * Wraps one shared ManagedLog under the DES header and the id LOG_PID. Constructing a Logger
 * replaces the static log, and close clears it. The debug and error helpers call the log directly,
 * so they need a constructed Logger. isDebugOn and info check for null first.
 */
package com.zennotec.cp.app.des;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

public class Logger {

    public static final String HEADER = "DES";

    public static final String LOG_PID = "bje.cp.des.debug";

    public static final int DEFAULT_LEVEL = 2;
    public static final int DP_LEVEL = 3;

    /**
     * Level numbers 0 to 3 paired with their names, passed to the ManagedLog constructor.
     */
    private HashIntObjNS mapping = new HashIntObjNS(3);

    private static ManagedLog log;

    public Logger(BundleContext bc) {
        mapping.put(0, "DEBUG_ALL");
        mapping.put(1, "PRINT_ON_CONSOLE");
        mapping.put(2, "DEFAULT_LEVEL");
        mapping.put(3, "DP_LEVEL");
        
        log = new ManagedLog(bc, mapping, LOG_PID, null);
    }
    
    public static boolean isDebugOn() {
        // Callers check this before building debug strings, so no text is assembled while the
        // default level is off.
        return log != null && log.getLevel(DEFAULT_LEVEL);
    }

    public static boolean isDebugOn(int level) {
        return log != null && log.getLevel(level);
    }
    
    public static void debug(String template) {
        debug(DEFAULT_LEVEL, template);
    }

    public static void debug(int level, String template) {
        log.logDebug(HEADER, level, String.valueOf(template), null);
    }

    public static void error(String template) {
        error(template, null);
    }
    
    public static void error(String template, Throwable t) {
        log.logError(HEADER, DEFAULT_LEVEL, String.valueOf(template), t);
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
        log = null;
        mapping = null;
    }

}
