package com.zennotec.cp.impl.gui.rtc3;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * <code>Logger</code> is the log implementation for the RTC GUI bundle.
 * The Logger should be used only inside classes from this bundle.
 * 
 * 
 */
class Logger {
    
    public static final String HEADER     = "RTC-GUI";
    public static final String LOG_PID    = "bje.cp.gui.rtc3.debug";
    /**
     * Levels 2 and 3 are the levels used for logging; 0 and 1 are only named in the mapping.
     */
    public static final int DEFAULT_LEVEL = 2;
    public static final int DEF2_LEVEL = 3;
        
    private HashIntObjNS mapping = new HashIntObjNS(3);      
    private static ManagedLog log;
    
    /**
     * Initializes the instance.
     * 
     * @param bc Reference to the <code>BundleContext</code>.
     */
    public Logger(BundleContext bc) {
        mapping.put(0, "DEBUG");
        mapping.put(1, "PRINT_ON_CONSOLE");
        mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");
        mapping.put(DEF2_LEVEL, "DEF2_LEVEL");
        // The ManagedLog is static, so every Logger instance shares it and the most recent
        // construction wins.
        log = new ManagedLog(bc, mapping, LOG_PID, null);
    }
    
    /**
     * Returns the DEFAULT_LEVEL level value. 
     * @return boolean <code>true</code> if the DEFAULT_LEVEL level is on - 
     * <code>false</code> otherwise.
     */
    public static boolean isDebugOn() {
        // The level checks return false while no log exists, but the logging methods below
        // dereference log and fail with NullPointerException after close.
        if (log != null){
            return log.getLevel(DEFAULT_LEVEL); 
        }
        return false;
    }    
    
    /**
     * Returns the DEF2_LEVEL level value. 
     * @return boolean <code>true</code> if the DEF2_LEVEL level is on - 
     * <code>false</code> otherwise.
     */
    public static boolean isOn() {
        if (log != null){
            return log.getLevel(DEF2_LEVEL); 
        }
        return false;
    } 
     
    public static void debug(String msg) {
        log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
    }
    public static void debug(String msg, int id) {
        // Messages are prefixed with the instance id, for example id 4 gives "RTC-4: msg", and
        // logged at DEF2_LEVEL.
        log.logDebug(HEADER, DEF2_LEVEL, "RTC-" + id + ": " + msg, null);
    }
    public static void info(String msg) {
        // Info is written both as debug and as info output.
        log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
        log.logInfo(HEADER, DEFAULT_LEVEL,  msg);
    }
    public static void error(String msg) {        
        log.logError(HEADER, DEFAULT_LEVEL, msg, null);        
    }
    public static void error(String msg, Throwable t) {        
        log.logError(HEADER, DEFAULT_LEVEL, msg, t);        
    }  
    public void close() {
        if (log != null) {
            log.close();
        }
        // log is static, so closing any Logger disables logging for all of them.
        log = null;
        mapping = null;
    }
}
