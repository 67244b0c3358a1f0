/*
 * Logging for the e-mail GUI, built on one static ManagedLog. The constructor must run with a
 * BundleContext before the static methods are used, and close releases the log. Each entry is
 * tagged with HEADER and level 2.
 */
package com.zennotec.cp.impl.gui.email;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

class Logger {

	public static final String HEADER = "EMail GUI";

	public static final String LOG_PID = "bje.cp.gui.email.debug";
	public static final int DEFAULT_LEVEL = 2;

	/**
	 * Names for levels 0, 1 and 2, passed to ManagedLog along with LOG_PID.
	 */
	private HashIntObjNS mapping = new HashIntObjNS(3);

	private static ManagedLog log;

	public Logger(BundleContext bc) {
		mapping.put(0, "DEBUG");
		mapping.put(1, "PRINT_ON_CONSOLE");
		mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");

		log = new ManagedLog(bc, mapping, LOG_PID, null);
	}

	public static boolean isDebugOn() {
		if (log != null) {
			// Debug output depends on level 2 being enabled, and is off while no log exists.
			return log.getLevel(DEFAULT_LEVEL);
		}
		return false;
	}

	public static void debug(String msg) {
		if (isDebugOn()) {
			log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
		}
	}

	public static void error(String msg) {
		log.logError(HEADER, DEFAULT_LEVEL, msg, null);
	}

	public static void error(String msg, Throwable t) {
		// A null message is logged as an empty string.
		log.logError(HEADER, DEFAULT_LEVEL, (msg == null) ? "" : msg, t);
	}

	public void close() {
		if (log != null) {
			log.close();
		}

		// With log set to null, isDebugOn returns false after close.
		log = null;
		mapping = null;
	}
}
