/*
 * Wraps one static ManagedLog so any class in the package can log through static methods. The log
 * exists only after a Logger is constructed and until close is called.
 */
package com.zennotec.cp.app.logic.impl;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

class Logger {
    public static final String 		    HEADER = "Logic scheme";
    public static final String 		    LOG_PID = "bje.cp.logic.scheme.debug";
    public static final int			    DEFAULT_LEVEL = 2;
    /**
     * Maps levels 0, 1 and 2 to the names passed to ManagedLog; only level 2 is used for output
     * here.
     */
    private HashIntObjNS                mapping = new HashIntObjNS(3);
    private static ManagedLog           log;

    public Logger(BundleContext bc)  {
        mapping.put(0, "DEBUG_ALL");
        mapping.put(1, "PRINT_ON_CONSOLE");
        mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");
        // The static log is overwritten, so the most recently constructed Logger is the one in
        // use.
        log=new ManagedLog(bc, mapping, LOG_PID, null);
    }

    public static boolean isDebugOn() {
		// Returns false before any Logger is constructed and after close, so debug then does
		// nothing.
		if(log != null && log.getLevel(DEFAULT_LEVEL)) {
			return true;
		}
		return false;
	}

	static public void debug(String message) {
		if(isDebugOn()) {
		    // use the log directly from here 
			log.logDebug(HEADER, DEFAULT_LEVEL, message, null);
		}
	}
	
	/**
	 * Unlike debug, this does not check log, so it needs a constructed and unclosed Logger.
	 */
	static public void error(String message) {
        // use the log directly from here 
		log.logError(HEADER, DEFAULT_LEVEL, message, null);
	}
	
    static public void error(String message, Throwable t) {
        // use the log directly from here 
		log.logError(HEADER, DEFAULT_LEVEL, message, t);
	}

    public void close() {
		if(log != null) {
            log.close();
        }
		// Clearing the static log makes isDebugOn return false from now on.
		log = null;
		mapping = null;
    }
}
