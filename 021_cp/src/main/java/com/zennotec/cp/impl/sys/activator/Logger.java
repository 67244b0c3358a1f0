/*
 * Gives the bundle's components static logging methods backed by one ManagedLog. The constructor
 * builds a map from level numbers to names and sets the static log that every static method writes
 * through, with header "SystemServices". close() releases it. info() and isDebugOn() check for a
 * missing log; debug() and error() do not, so they need a constructed Logger that has not been
 * closed.
 */
package com.zennotec.cp.impl.sys.activator;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

public class Logger {
	/**
	 * Read once when the class loads. When true, isDebugOn() returns true for every level while a
	 * log exists.
	 */
	private static boolean DEBUG_ON = Boolean.getBoolean("bje.cp.sys.debug");

	// Logging information
	public static final String HEADER = "SystemServices";
	/**
	 * The same string as the debug system property, used here as the ManagedLog pid.
	 */
	public static final String LOG_PID = "bje.cp.sys.debug";

	/**
	 * Each value matches a key in the constructor's mapping; keys 0 (DEBUG_ALL) and 1
	 * (PRINT_ON_CONSOLE) have no constant here.
	 */
	public static final int ATMEL_HANDLER_LEVEL = 2;
	public static final int NETWORK_CAMERA_LEVEL = 3;
	public static final int NETWORK_CAMERA_REQUEST_LEVEL = 4;
	public static final int HOTKEY_LEVEL = 5;
	public static final int INFRARED_LEVEL = 6;
	public static final int AMIXER_LEVEL = 7;
	public static final int FIRMWARE_HANDLER_LEVEL = 8;
	public static final int NETWORK_LEVEL = 9;
	public static final int SND_MONITOR_LEVEL = 10;
	public static final int BROADCAST_LEVEL = 11;
	public static final int BROADCAST_SEARCH_LEVEL = 12;
	public static final int HALF_DUPLEX_LEVEL = 13;
	public static final int HALF_DUPLEX_LOW_LEVEL = 14;

	private HashIntObjNS mapping = new HashIntObjNS(7);
	/**
	 * Static and shared: each new Logger replaces it, and close() on any instance clears it for
	 * all callers.
	 */
	private static ManagedLog log = null;

	public Logger(BundleContext bc) {
		mapping.put(0, ("DEBUG_ALL"));
		mapping.put(1, ("PRINT_ON_CONSOLE"));
		mapping.put(2, ("ATMEL_HANDLER_LEVEL"));
		mapping.put(3, ("NETWORK_CAMERA_LEVEL"));
		mapping.put(4, ("NETWORK_CAMERA_REQUEST_LEVEL"));
		mapping.put(5, ("HOTKEY_LEVEL"));
		mapping.put(6, ("INFRARED_LEVEL"));
		mapping.put(7, ("AMIXER_LEVEL"));
		mapping.put(8, ("FIRMWARE_HANDLER_LEVEL"));
		mapping.put(9, ("NETWORK_LEVEL"));
		mapping.put(10, ("SND_MONITOR_LEVEL"));
		mapping.put(11, ("BROADCAST_LEVEL"));
		mapping.put(12, ("BROADCAST_SEARCH_LEVEL"));
		mapping.put(13, ("HALF_DUPLEX_LEVEL"));
		mapping.put(14, ("HALF_DUPLEX_LOW_LEVEL"));
		log = new ManagedLog(bc, mapping, LOG_PID, null);
	}

	public static boolean isDebugOn(int level) {
		if (log != null) {
			// With a log present, the level is enabled either by the system property or by the
			// ManagedLog's own level setting.
			return DEBUG_ON || log.getLevel(level);
		} else
			return false;
	}

	public static void debug(int level, String msg) {
		// Fails with a NullPointerException before the constructor has run or after close().
		log.logDebug(Logger.HEADER, level, msg, null);
	}

	public static void error(int level, String msg) {
		log.logError(Logger.HEADER, level, msg, null);
	}

	public static void info(int level, String message) {
		if (log != null) {
			log.logInfo(Logger.HEADER, level, message);
		}
	}

	public static void error(int level, String msg, Throwable t) {
		log.logError(Logger.HEADER, level, msg, t);
	}

	public static void debug(int level, String msg, Throwable t) {
		log.logDebug(Logger.HEADER, level, msg, t);
	}

	public void close() {
		if (log != null) {
			log.close();
		}

		log = null;
		// After close() the instance cannot be reused; a new Logger must be constructed to log
		// again.
		mapping = null;
	}
}
