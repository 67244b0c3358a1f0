/*
 * Routes the presence simulation's debug and error messages, tagged with HEADER, to a ManagedLog
 * built in the constructor from the bundle context, the LOG_PID and a table of level names. The
 * log is static, so the static methods work only between construction and close(). Before
 * construction or after close(), messages are dropped and isDebugOn returns false.
 */
package com.zennotec.cp.impl.app.sim;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * Use this class for logging all important information of the presence simulation using Log Service.
 */
public class Logger {

	public static final String HEADER = "CPSimPresence";
	public static final String LOG_PID = "bje.cp.sim.debug";

	public static final int DEFAULT_LEVEL = 2;

	private HashIntObjNS mapping;

	private static ManagedLog log;

	public Logger(BundleContext bc) {
		mapping = new HashIntObjNS(3);
		mapping.put(0, "DEBUG_ALL");
		mapping.put(1, "PRINT_ON_CONSOLE");
		mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");
		// Each new Logger replaces the shared static log.
		log = new ManagedLog(bc, mapping, LOG_PID, null);
	}

	public static boolean isDebugOn(int debugLevel) {
		return log != null && log.getLevel(debugLevel);
	}

	public static void debug(int debugLevel, String message) {
		if (log != null)
			log.logDebug(HEADER, debugLevel, String.valueOf(message), null);
	}

	public static void error(int debugLevel, String message) {
		error(debugLevel, message, null);
	}

	public static void error(int debugLevel, String message, Throwable t) {
		if (log != null)
			log.logError(HEADER, debugLevel, String.valueOf(message), t);
	}

	public void close() {
		if (log != null) {
			log.close();
		}
		log = null;
		mapping = null;
	}
}
