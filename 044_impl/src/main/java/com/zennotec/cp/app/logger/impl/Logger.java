/*
 * Static log facade over one shared ManagedLog. The facade does nothing until an instance is built
 * with a BundleContext, and nothing again after close(). The constructor names three level ids and
 * hands them, with LOG_PID, to the ManagedLog. Debug and error messages use level 2 and the
 * "Logger" header.
 */
package com.zennotec.cp.app.logger.impl;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * Simple little log.
 */
class Logger {

	public static final String HEADER = "Logger";
	
	public static final String LOG_PID = "bje.cp.logger.debug";
	
	public static final int DEFAULT_LEVEL = 2;

	private HashIntObjNS mapping = new HashIntObjNS(3);

	private static ManagedLog log;
	
	public Logger(BundleContext bc) {

		mapping.put(0, "DEBUG_ALL");
		mapping.put(1, "PRINT_ON_CONSOLE");
		mapping.put(2, "DEFAULT_LEVEL");

		// Building a second Logger replaces the shared log for every static caller.
		log = new ManagedLog(bc, mapping, LOG_PID, null);
	}


	public static boolean isDebugOn() {
		if (log != null)
			return log.getLevel(DEFAULT_LEVEL);

		return false;
	}

	public static void debug(String msg) {
		if (log == null) return;
		log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
	}
	
	public static void error(String msg) {
		error(msg, null);
	}

	public static void error(String msg, Throwable t) {
		if (log == null) return;
		log.logError(HEADER, DEFAULT_LEVEL, msg, t);
	}


	public void close() {
		if (log != null)
			log.close();

		log = null;
		mapping = null;
	}
	
}
