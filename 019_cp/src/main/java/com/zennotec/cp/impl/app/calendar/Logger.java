package com.zennotec.cp.impl.app.calendar;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/** 
 * Static logging helper for the calendar application, backed by a ManagedLog.
 * Messages are logged under the "Calendar" header at the default level.
 * Usage:
 * 	Logger.debug ("Disable copy");
 */
public class Logger {
	
	public static final String HEADER = "Calendar";
	public static final String LOG_PID = "bje.cp.calendar.debug";
	public static final int DEFAULT_LEVEL = 2;	
	private HashIntObjNS mapping;
	private static ManagedLog log;
	
	// instance creation
	public Logger(BundleContext context) {		
		// Level names keyed 0 to 2; DEFAULT_LEVEL uses key 2.
		this.mapping = new HashIntObjNS(3);
		mapping.put(0, "DEBUG_ALL");
		mapping.put(1, "PRINT_ON_CONSOLE");
		mapping.put(2, "DEFAULT_LEVEL");
		// The log is static, so the last constructed instance replaces it for all callers.
		log = new ManagedLog(context, mapping, LOG_PID, null);
	}
	
	public static boolean isDebugOn()
	{	  
		// False until an instance has been constructed and after close, so callers guard debug
		// output with this.
		return (log != null) && (log.getLevel(DEFAULT_LEVEL));
    }
	
	public static void debug(String data)
	{	  		
		// Throws if called before construction or after close, since log is then null.
		log.logDebug(HEADER, DEFAULT_LEVEL, data, null);
	}
	
	public static void error(String data)
	{	  		
		log.logError(HEADER, DEFAULT_LEVEL, data, null);
	}
	
	public static void error(String data, Throwable t)
	{	  		
		log.logError(HEADER, DEFAULT_LEVEL, data, t);
	}

	public void close() {
		if (log != null)
			log.close();
		log = null;
		mapping = null;
	}
}
