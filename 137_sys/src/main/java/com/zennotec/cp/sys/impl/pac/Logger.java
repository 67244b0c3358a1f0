package com.zennotec.cp.sys.impl.pac;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * The Phone Application Container logger ... wraps the ZalnoRen
 * ManagedLog
 */
class Logger {
	public static final String HEADER = "PAC";

	public static final String LOG_PID = "bje.cp.pac.debug";

	/**
	 * Every message is logged at this single level, and isDebugOn checks only this level.
	 */
	public static final int DEFAULT_LEVEL = 2;

	private HashIntObjNS mapping = new HashIntObjNS(3);
	/**
	 * The log is static and replaced by each new Logger, so the static methods use the most
	 * recently created instance.
	 */
	private static ManagedLog log;

	/**
	 * Creates the managed log with its level names.
	 */
	public Logger(BundleContext bc) {
		mapping.put(0, "DEBUG_ALL");
		mapping.put(1, "PRINT_ON_CONSOLE");
		mapping.put(2, "DEFAULT_LEVEL");
		log = new ManagedLog(bc, mapping, LOG_PID, null);
	}

	/**
	 * Returns true if debug logging is enabled for the default level.
	 */
	public static boolean isDebugOn() {
		// Returns false before the first Logger is created and after close.
		if (null != log) {
			return log.getLevel(DEFAULT_LEVEL);
		} else {
			return false;
		}
	}

	public static void debug(String msg) {
		// The static methods other than isDebugOn do not check for a null log and throw once close
		// has run.
		log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
	}

	public static void info(String msg) {
		log.logInfo(HEADER, DEFAULT_LEVEL, msg);
	}

	public static void error(String msg) {
		log.logError(HEADER, DEFAULT_LEVEL, msg, null);
	}

	public static void error(String msg, Throwable t) {
		log.logError(HEADER, DEFAULT_LEVEL, msg, t);
	}

	/**
	 * Closes the managed log and drops the level mapping.
	 */
	public void close() {
		if (null != log) {
			log.close();
		}

		log = null;
		mapping = null;
	}
}
