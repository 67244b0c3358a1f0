package com.zennotec.cp.app.stimer.impl;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * OSGi log support class. Provides debug logging.
 */
class Logger {
	// the PID
	public static final String		LOG_PID			= "bje.cp.short.timer.debug";
	/**
	 * Level index 2 is used both as the debug switch and as the level passed with every log call.
	 */
	public static final int			DEFAULT_LEVEL	= 2;
	// The log header.
	public static final String		HEADER			= "ShortTimer";

	// the mapping
	private HashIntObjNS		mapping			= new HashIntObjNS(3);

	/**
	 * Static so the static helpers can reach it; each new Logger replaces it.
	 */
	private static ManagedLog	log;

	/**
	 * Creates the managed log for the given bundle context.
	 * 
	 * @param bc
	 *            the <code>BundleContext</code>.
	 */
	public Logger(BundleContext bc) {
		// Indexes 0 to 2 name the levels that ManagedLog can switch under LOG_PID.
		mapping.put(0, "DEBUG_ALL");
		mapping.put(1, "PRINT_ON_CONSOLE");
		mapping.put(2, "DEFAULT_LEVEL");

		log = new ManagedLog(bc, mapping, LOG_PID, null);
	}

	public static boolean isDebugOn() {
		if (log != null) {
			return log.getLevel(DEFAULT_LEVEL);
		}
		return false;
	}

	public static void debug(String msg) {
		if (isDebugOn()) {
			log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
		}
	}

	/**
	 * Unlike debug, this does not check log for null and fails after close.
	 */
	public static void error(String msg) {
		log.logError(HEADER, DEFAULT_LEVEL, msg, null);
	}
	public static void error(String msg, Throwable t ) {
		log.logError(HEADER, DEFAULT_LEVEL, msg, t);
	}
	public void close() {
		if (log != null) {
			log.close();
		}
		// After close, isDebugOn returns false until a new Logger is built.
		log = null;
		mapping = null;
	}
}
