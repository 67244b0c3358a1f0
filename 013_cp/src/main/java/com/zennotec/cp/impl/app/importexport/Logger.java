/*
 * Wraps a ManagedLog held in a static field so the other classes in the package can log through
 * static methods. The instance that Activator.start creates installs the log, and close clears it.
 * Debug output is gated on level 2 and stays off while no log exists, while the error methods
 * require the log to have been created.
 */
package com.zennotec.cp.impl.app.importexport;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

class Logger {
	public static final String HEADER = "import-export";        
	
    public static final String LOG_PID   = "bje.cp.app.importexport.debug";
    
    public static final int DEFAULT_LEVEL = 2;
    
    private HashIntObjNS mapping = new HashIntObjNS(3);
    
    /**
     * Level numbers are mapped to names before the log is built, and the log is configured under
     * LOG_PID.
     */
    public Logger(BundleContext bc) {
        mapping.put(0, "DEBUG");
        mapping.put(1, "PRINT_ON_CONSOLE");
        mapping.put(2, "DEFAULT_LEVEL");                        
        log = new ManagedLog(bc, mapping, LOG_PID, null);
    }
    
    private static ManagedLog log;
    
    public static boolean isDebugOn() {
    	if (log != null)
    		return log.getLevel(DEFAULT_LEVEL);        
    	return false;
    }
    
    public static void debug(String msg) {
        if (isDebugOn())
            log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
    }    
    
    public static void error(String msg) {
        log.logError(HEADER, DEFAULT_LEVEL, msg, null);
    }
    
    public static void error(String msg, Throwable t) {
        log.logError(HEADER, DEFAULT_LEVEL, msg, t);
    }

    public void close() {
        if (log != null)
            log.close();
        log = null;
        mapping = null;
    }
    
}
