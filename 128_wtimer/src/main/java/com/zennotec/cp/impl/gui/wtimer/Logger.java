/*
 * Wraps a ManagedLog registered under LOG_PID with levels 0, 1 and 2. The constructor stores the
 * log in a static field, so the static debug, error and isDebugOn methods all go through the most
 * recently constructed instance until close clears it.
 */
package com.zennotec.cp.impl.gui.wtimer;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

public class Logger {

	public static final String HEADER = "WeeklyTimer GUI";
	public static final String LOG_PID = "bje.cp.gui.wtimer.debug";
	
	public final static int DEFAULT_LEVEL = 2;
	
	private static ManagedLog log;
	private HashIntObjNS mapping = new HashIntObjNS(3);

	public Logger(BundleContext bc) {
		mapping.put(0, "DEBUG");
		mapping.put(1, "PRINT_ON_CONSOLE");
		mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");
		log = new ManagedLog(bc, mapping, LOG_PID, null);
	}
	
	/**
	 * Returns false before any Logger is constructed and after close.
	 */
	public static boolean isDebugOn() {
		return log != null && log.getLevel(DEFAULT_LEVEL);
	}

	public static void debug(String msg) {
		log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
	}

	public static void error(String msg) {
	}

	public static void error(String msg, Throwable t) {
		log.logError(HEADER, DEFAULT_LEVEL, msg, t);
	}
	
	/**
	 * Also clears the shared static log, so isDebugOn reports false afterwards.
	 */
	public void close() {
		if(log != null) {
			log.close();
		}
		log = null;
		mapping = null;
	}
}
