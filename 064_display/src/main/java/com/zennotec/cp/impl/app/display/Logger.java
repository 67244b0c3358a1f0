/*
 * Routes this bundle's messages through one static ManagedLog tagged "Display"; an instance must
 * be built with a BundleContext before the static methods are used, and close releases that log.
 */
package com.zennotec.cp.impl.app.display;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * Util class to log messages from this bundle
 */
public class Logger {
	public final static String HEADER = "Display";
	
	public final static String LOG_PID = "bje.cp.app.display.debug";
	public final static int CP_DISPLAY_LEVEL = 2;
	
	/**
	 * Keys 0, 1 and CP_DISPLAY_LEVEL (2) are the type values the static methods accept.
	 */
	private HashIntObjNS mapping = new HashIntObjNS(3);
	private static ManagedLog log;

	public Logger (BundleContext bc) {
		mapping.put(0, "DEBUG");
		mapping.put(1, "PRINT_ON_CONSOLE");
		mapping.put(CP_DISPLAY_LEVEL, "CP_DISPLAY_LEVEL");
		
		// The field is static, so each new instance replaces the log every caller uses.
		log = new ManagedLog(bc, mapping, LOG_PID, null);
	}
	
	public static boolean isDebugOn(int type) {
		// Null before construction or after close, giving false.
		if (log != null)
		return log.getLevel(type);
		return false;
	}
	
	public static void debug(int type, String msg) {
		log.logDebug(HEADER, type, msg, null);
	}
	
	public static void error(int type, String msg) {
		log.logError(HEADER, type, msg, null);
	}
	
	public static void error(int type, String msg, Throwable t) {
		log.logError(HEADER, type, msg, t);
	}
	
	public void close() {
		if( log != null){
			log.close();
		}
		log = null;
		mapping = null;
	}
}
