/*
 * Exposes one shared ManagedLog through static methods, so bundle code can log under the ERR_LOG
 * header at level 2 once a Logger is constructed.
 */
package com.zennotec.cp.impl.sys.errlog;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

public class Logger {
	public static final String  HEADER = "ERR_LOG";
	public static final String  LOG_PID = "bje.cp.errlog.debug";
	public static final int DEFAULT_LEVEL = 2;
	private HashIntObjNS mapping;
    /**
     * Static, so a new Logger replaces it and close nulls it for every caller.
     */
    private static ManagedLog log;
    
	public Logger(BundleContext bc)	{
		mapping = new HashIntObjNS(3);
		mapping.put(0, "DEBUG");
		mapping.put(1, "PRINT_ON_CONSOLE");
		mapping.put(Logger.DEFAULT_LEVEL, "DEFAULT_LEVEL");
		log = new ManagedLog(bc, mapping, LOG_PID, null);
	}

	public static boolean isDebugOn() {
		if(log != null) {
			// Before construction or after close, reports false instead of dereferencing null.
			return log.getLevel(DEFAULT_LEVEL);
		}
		return false;
	}
	
	public static void info(String msg) {
		log.logInfo(HEADER, DEFAULT_LEVEL, msg);
	}
	
	public static void debug(String msg) {
		log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
	}
	
	public static void error(String msg) {
		log.logError(HEADER, DEFAULT_LEVEL, msg, null);
	}
	
	public static void error(String msg, Throwable t) {
		// Null becomes empty, so logError never gets a null message.
		if (msg == null || msg.equals("")) {
			msg = "";
		}
		log.logError(HEADER, DEFAULT_LEVEL, msg, t);
	}
	
	public void close() {
		if(log != null){
			log.close();
		}
		log = null;
		mapping = null;
	}
}
