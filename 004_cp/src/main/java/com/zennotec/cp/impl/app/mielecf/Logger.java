/*
 * Routes debug and error logging through one ManagedLog shared by every static helper;
 * constructing a Logger creates that log with named levels, and close releases it. Before
 * construction or after close, the level checks return false and debugUIDMatching does nothing.
 */
package com.zennotec.cp.impl.app.mielecf;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

class Logger {
    public static final String HEADER = "Miele CF";
    public static final String LOG_PID = "bje.cp.mielecf.debug";

    public static final int DEFAULT_LEVEL = 2;
    public static final int UID_MATCHING = 3;
    
    /**
     * Names levels 0 to 3; the constructor fills it before handing it to the ManagedLog.
     */
    private HashIntObjNS mapping = new HashIntObjNS(3);
    /**
     * Static, so each new Logger replaces the log used by all static helpers.
     */
    private static ManagedLog log;
    
    public Logger(BundleContext bc) {
        mapping.put(0, "DEBUG");
        mapping.put(1, "PRINT_ON_CONSOLE");
        mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");
        mapping.put(UID_MATCHING, "UID_MATCHING");
        
        log = new ManagedLog(bc, mapping, LOG_PID, null);
    }
        
    public static boolean isDebugOn() {
        return log != null ? log.getLevel(DEFAULT_LEVEL) : false;
    }
    
    /**
     * Checks the UID_MATCHING level, 3, apart from DEFAULT_LEVEL, 2.
     */
    public static boolean isUIDDebugOn() {
        return log != null ? log.getLevel(UID_MATCHING) : false;
    }
    
    public static void debugUIDMatching(String msg) {
        if (log != null) {
            log.logDebug(HEADER, UID_MATCHING, msg, null);
        }
    }
    
    /**
     * Builds a header such as "Miele Control Frame <type>, <instanceId>"; app must be a
     * DefaultCPConfigurable or the cast throws ClassCastException.
     */
    public static void debug(ApplicationService app, String msg) {
        String header = new StringBuffer().
        	append("Miele Control Frame ").
        	append(((DefaultCPConfigurable)app).getType()).
        	append(", ").append(((DefaultCPConfigurable)app).getInstanceId()).toString();
        log.logDebug(header, DEFAULT_LEVEL, msg, null);
    }
    
    public static void error(String msg, Throwable t) {
        log.logError(HEADER, DEFAULT_LEVEL, msg, t);
    }

    /**
     * Prefixes msg with the same type and instance text plus ": ", then logs it under HEADER.
     */
    public static void error(ApplicationService app, String msg, Throwable t) {
        msg = new StringBuffer().
	    	append("Miele Control Frame ").
	    	append(((DefaultCPConfigurable)app).getType()).
	    	append(", ").append(((DefaultCPConfigurable)app).getInstanceId()).
	    	append(": ").
	    	append(msg).toString();
        error(msg, t);
    }

    /**
	 * Closes the ManagedLog object if specified. Cleans up resources.
	 */
	public void close() {
		if (log != null) {
			log.close();
		}
		// Clearing the static field makes the guarded checks return false.
		log = null;
		mapping = null;
	}

}
