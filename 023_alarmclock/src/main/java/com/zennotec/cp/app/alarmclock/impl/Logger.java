/*
 * Wraps a single static ManagedLog so that the alarm clock code can log through static calls
 * tagged "Alarm" at level 2. Constructing a Logger with a bundle context creates that log with
 * level names 0 to 2, and close releases it. The static debug and error calls need a constructed
 * Logger, while isDebugOn reports false without one.
 */
package com.zennotec.cp.app.alarmclock.impl;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

public class Logger {
	public final static String HEADER = "Alarm";
	
	public static final String LOG_PID = "bje.cp.alarm.debug";
	
	public static final int DEFAULT_LEVEL = 2;
	
	/**
	 * Level names handed to ManagedLog.
	 */
	private HashIntObjNS mapping = new HashIntObjNS(3);
	
	private static ManagedLog log; 
	
	public Logger(BundleContext bc) {
		mapping.put(0, "DEBUG_ALL");
		mapping.put(1, "PRINT_ON_CONSOLE");
		mapping.put(2, "DEFAULT_LEVEL");
		
		log = new ManagedLog(bc, mapping, LOG_PID, null);
	}
	
	public static boolean isDebugOn() {
		if (log != null)
		  return log.getLevel(DEFAULT_LEVEL);
		else return false;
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
		
		// Clearing the static log makes isDebugOn report false afterwards.
		log = null;
		mapping = null;
	}
}
