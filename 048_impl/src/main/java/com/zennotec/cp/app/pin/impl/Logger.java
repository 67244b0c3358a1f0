/*
 * Wraps a ManagedLog in a static field, so the package's static debug and error calls reach the
 * log created by the instance constructed in Activator.start. close shuts the log and clears the
 * field.
 */
package com.zennotec.cp.app.pin.impl;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

class Logger {
	public static final String HEADER = "PIN Access";

	public static final String LOG_PID = "bje.cp.pin.debug";

	public static final int DEFAULT_LEVEL = 2;

	private HashIntObjNS		mapping = new HashIntObjNS(3);
	private static ManagedLog	log;

	public Logger(BundleContext bc) {
		mapping.put(0, "DEBUG_ALL");
		mapping.put(1, "PRINT_ON_CONSOLE");
		mapping.put(2, "DEFAULT_LEVEL");

		log = new ManagedLog(bc, mapping, LOG_PID, null);
	}
	
	public static boolean isDebugOn() {
		if(log != null) {
			// Reports false while no log exists, which lets callers guard their debug calls, since
			// debug and error dereference the log without a check.
			return log.getLevel(2);
		}
		return false;
	}

	public static void debug(String msg) {
		log.logDebug(HEADER, 2, msg, null);
	}

	public static void error(String msg) {
		log.logError(HEADER, 2, msg, null);
	}

	public static void error(String msg, Throwable t) {
		log.logError(HEADER, 2, msg, t);
	}

	public void close() {
		if(log != null) {
			log.close();
		}
		log = null;
		mapping = null;
	}
}
