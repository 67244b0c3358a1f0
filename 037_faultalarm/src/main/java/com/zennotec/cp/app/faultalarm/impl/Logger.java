/*
 * Wraps a ManagedLog in static debug and error methods that tag each entry with the FaultAlarm
 * header and level 2. The constructor builds the level-name mapping and installs the shared static
 * log, so it must run before any static call. close clears that log, after which debug and error
 * have no log to use.
 */
package com.zennotec.cp.app.faultalarm.impl;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

public class Logger {
	
	public static final String HEADER = "FaultAlarm";
	public static final String LOG_PID = "bje.cp.faultalarm.debug";
	
	public static final int DEFAULT_LEVEL = 2;
	
	private HashIntObjNS mapping = new HashIntObjNS(3);
	private static ManagedLog log;
	
	public Logger(BundleContext bc) {
		mapping.put(0, "DEBUG_ALL");
		mapping.put(1, "PRINT_ON_CONSOLE");
		mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");
		log = new ManagedLog(bc, mapping, LOG_PID, null);
	}
	
	public static boolean isDebugOn() {
		if (log != null)
			return log.getLevel(DEFAULT_LEVEL);
		else
			return false;
	}
	
	public static void debug(String msg) {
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
