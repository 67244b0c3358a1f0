package com.zennotec.cp.app.rtc.impl;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * Wrapper for com.zalnoren.util.ref.ManagedLog help in
 * managing various debugging levels.
 * <P>Configurable via Configuration Admin Service using PID
 * "bje.cp.rtcalg.debug".
 */
class AlgLogger {
	public static final String HEADER = "RTC-ALG";

	public static final String LOG_PID = "bje.cp.rtcalg.debug";

	/**
	 * Default debugging level.
	 */
	public static final int DEFAULT_LEVEL = 2;

	private HashIntObjNS mapping = new HashIntObjNS(3);

	/**
	 * Static, so all static accessors share the latest instance. A second construction replaces
	 * the first.
	 */
	private static ManagedLog log;

	/**
	 * Instantiates a new logger. This is intended to be called from
	 * bundle activator's start() method with bundle context as passed arg.
	 * <P>Create public static member logger in your main class, and use
	 * static accessors in other classes to log.
	 * <PRE>
	 *   Logger logger = null;
	 *   public void start(BundleContext bc) {
	 *      logger = new Logger(bc);
	 *   }
	 *   
	 *   public void stop(BundleContext bc) {
	 *      logger.close();
	 *      logger = null;
	 *      ...
	 *   }
	 * </PRE>
	 * @param bc bundle's context
	 */
	public AlgLogger(BundleContext bc) {
		// map debugging levels
		mapping.put(0, "DEBUG_ALL");
		mapping.put(1, "PRINT_ON_CONSOLE");
		mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");
		// No per-message header is given here; each log call passes HEADER itself.
		log = new ManagedLog(bc, // bundle context
		mapping, // mapped pairs
		LOG_PID, // pid for configrable via Configuration Admin
		null); // header for each message (maybe null)
	}

	public static boolean isDebugOn() {
		if (log != null)
			return log.getLevel(DEFAULT_LEVEL);
		return false;
	}

	/**
	 * Throws NullPointerException if called before construction or after close(). Only isDebugOn
	 * checks for null.
	 */
	public static void debug(String msg) {
		log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
	}

	public static void info(String msg) {
		// Each message is logged twice, once as debug and once as info.
		log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
		log.logInfo(HEADER, DEFAULT_LEVEL, msg);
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
