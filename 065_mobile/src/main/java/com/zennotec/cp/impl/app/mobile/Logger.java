/*
 * Static logging front end for the bundle. Constructing a Logger builds the level-name table and
 * installs a shared ManagedLog under the LOG_PID id, and close shuts it down. Every static method
 * checks the shared log first, so calls made before construction or after close are dropped and
 * isDebugOn returns false.
 */
package com.zennotec.cp.impl.app.mobile;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

public class Logger {

	public static final String HEADER = "Mobile";
	final public static String LOG_PID = "bje.cp.mobile.debug";
	
	/**
	 * Callers pass these numbers as levels; they match keys 2 to 8 of the name table, whose keys 0
	 * and 1 are DEBUG and PRINT_ON_CONSOLE.
	 */
	public static final int APP_LEVEL = 2;
	public static final int JSON_SERVICE_LEVEL = 3;
	public static final int JSON_HANDLER_LEVEL = 4;
	public static final int GUI_LEVEL = 5;
	public static final int EVENTS_LEVEL = 6;
	public static final int RESOURCE_SERVLET_LEVEL = 7;
	public static final int SECURITY_LEVEL = 8;

	private HashIntObjNS mapping = new HashIntObjNS(3);
	/**
	 * Static so the static methods can reach it; each new Logger replaces the one installed
	 * before.
	 */
	private static ManagedLog log;
	
	public Logger(BundleContext bc) {
		mapping.put(0,"DEBUG");
		mapping.put(1, "PRINT_ON_CONSOLE");
		mapping.put(2, "APP_LEVEL");
		mapping.put(3, "JSON_SERVICE_LEVEL");
		mapping.put(4, "JSON_HANDLER_LEVEL");
		mapping.put(5, "GUI_LEVEL");
		mapping.put(6, "EVENTS_LEVEL");
		mapping.put(7, "RESOURCE_SERVLET_LEVEL");
		mapping.put(8, "SECURITY_LEVEL");
		
		log = new ManagedLog(bc, mapping, LOG_PID, null);
	}
	
	public static boolean isDebugOn(int debug) {
		if(log!=null) {
			return log.getLevel(debug);
		}
		return false;
	}
	
	public static void debug(int level, String msg){
		if(log!=null)
			log.logDebug(HEADER, level, msg, null);
	}
	
	public static void info(int level, String msg){
		if(log!=null){
			log.logInfo(HEADER, level, msg);
		}
	}
	
	public static void error(int level, String msg){
		if(log!=null){
			log.logError(HEADER, level, msg, null);
		}
	}
	
	public static void error(int level, String msg, Throwable t){
		if(log!=null){
			log.logError(HEADER, level, msg, t);
		}
	}
	
	/**
	 * Nulling the shared log turns every later static call into a no-op.
	 */
	public void close() {
		if(log!=null)
			log.close();
		log = null;
		mapping = null;
	}	
}
