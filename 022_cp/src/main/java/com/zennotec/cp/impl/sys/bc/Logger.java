/*
 * Routes the broadcast code's log calls through one ManagedLog held in a static field, so the
 * static helpers only log after a Logger has been constructed and before it is closed. Until then,
 * and after close, every helper does nothing and isDebugOn returns false.
 */
package com.zennotec.cp.impl.sys.bc;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * Logging facility
 */
public class Logger {

	public static final  String HEADER = "Broadcast";

	public static final  String LOG_PID = "bje.cp.sys.bc.debug";

	public static final  int BROADCAST_LEVEL                = 11;
	public static final int BROADCAST_SEARCH_LEVEL = 12;
	
	private HashIntObjNS mapping = null;
	
	private static ManagedLog log = null;
	
	
	public Logger(BundleContext bc) {
		// Registers a name for each level in use, 0, 1, 11 and 12, and hands the table to
		// ManagedLog under the LOG_PID id.
		mapping = new HashIntObjNS(3);
		mapping.put(0, "DEBUG");
		mapping.put(1, "PRINT_ON_CONSOLE");
		mapping.put(BROADCAST_LEVEL, "BROADCAST_LEVEL");
		mapping.put(BROADCAST_SEARCH_LEVEL, "BROADCAST_SEARCH_LEVEL");
		log = new ManagedLog(bc, mapping, LOG_PID, null);
	}

	
	/**
	 * Callers check this before building debug strings, so the concatenation is skipped when the
	 * level is off.
	 */
	public static boolean isDebugOn(int level) {
		if (log != null) {
			return log.getLevel(level);
		} else {
			return false;
		}
	}

	
	public static void debug(int level, String msg) {
		if (log != null) {
			log.logDebug(HEADER, level, msg, null);
		}
	}
	
	public static void info(int level, String msg) {
		if (log != null) {
			log.logInfo(HEADER, level, msg);
		}
	}
	
	public static void error(int level, String msg) {
		if (log != null) {
			log.logError(HEADER, level, msg, null);
		}
	}
	
	public static void error(int level, String msg, Throwable t) {
		if (log != null) {
			log.logError(HEADER, level, msg, t);
		}
	}
	
	
	public void close() {
		if (log != null) {
			log.close();
		}
		log = null;
		mapping = null;
	}
	
}
