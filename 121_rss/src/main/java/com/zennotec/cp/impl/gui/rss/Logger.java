/*
 * Gives the RSS reader GUI one shared ManagedLog. The constructor registers level names under
 * indices 0 to 2 and stores the log in a static field. The static debug and error methods then
 * send messages at level 2 under a fixed header, using that field without a null check, so a
 * Logger must have been built and not yet closed.
 */
package com.zennotec.cp.impl.gui.rss;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

class Logger {

	public Logger(BundleContext bc) {
		mapping = new HashIntObjNS(3);
		mapping.put(0, "DEBUG");
		mapping.put(1, "PRINT_ON_CONSOLE");
		mapping.put(2, "DEFAULT_LEVEL");
		log = new ManagedLog(bc, mapping, LOG_PID, null);
	}

	public static boolean isDebugOn() {
		// Returns false before any Logger is built or after close, since the log is then null.
		return log != null && log.getLevel(DEFAULT_LEVEL);
	}

	public static void debug(String msg) {

		log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);

	}

	public static void error(String msg) {
		System.out.println(">>>>> log: " + log);
		log.logError(HEADER, DEFAULT_LEVEL, msg, null);
	}

	public static void error(String msg, Throwable t) {
		System.out.println(">>>>> log: " + log);
		log.logError(HEADER, DEFAULT_LEVEL, msg, t);
	}



	public void close() {
		if (log != null) {
			log.close();
		}
		log = null;
		mapping = null;
	}

	public static final String HEADER = "RSS Reader GUI";

	public static final String LOG_PID = "bje.cp.rss.gui.debug";

	public static final int DEFAULT_LEVEL = 2;

	private HashIntObjNS mapping;
	private static ManagedLog log;

}
