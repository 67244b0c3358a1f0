package com.zennotec.cp.app.camera.impl;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * Description: Log class for debug logs.
 */
public class Logger {

	public static final String HEADER = "Camera";

	public static final String LOG_PID = "bje.cp.camera.debug";

	/** Default logging level */
	public static final int DEFAULT_LEVEL = 2;

	public static final int CAMERA_ARCHIVE_LEVEL = 3;

	/**
	 * Maps the numeric log levels 0 to 3 to their names for ManagedLog.
	 */
	private HashIntObjNS mapping = new HashIntObjNS(3);

	/** Generic log object */
	private static ManagedLog log;

	public Logger(BundleContext bc) {
		mapping.put(0, "DEBUG_ALL");
		mapping.put(1, "PRINT_ON_CONSOLE");
		mapping.put(2, "DEFAULT_LEVEL");
		mapping.put(3, "CAMERA_ARCHIVE_LEVEL");

		// instantiate log object
		log = new ManagedLog(bc, mapping, LOG_PID, null);

	}

	/**
	 * @return <code>true</code> if debug messages shall be displayed at all.
	 */
	public static boolean isDebugOn() {
		return log != null && log.getLevel(DEFAULT_LEVEL);
	}

	/**
	 * @param level
	 * @return <code>true</code> if debug messages shall be displayed for
	 *         specified level
	 */
	public static boolean isDebugOn(int level) {
		return log != null && log.getLevel(level);
	}

	/**
	 * Adds debug record to the log
	 * @param message
	 */
	public static void debug(String message) {
		// debug and error throw NullPointerException before construction or after close, unlike
		// isDebugOn and info, which check for null.
		log.logDebug(HEADER, DEFAULT_LEVEL, message, null);
	}

	public static void debug(int level, String message) {
		log.logDebug(HEADER, level, message, null);
	}

	/**
	 * Adds error record to the log
	 * @param message
	 */
	public static void error(String message) {
		log.logError(HEADER, DEFAULT_LEVEL, message, null);
	}

	/**
	 * Adds exception record to the log
	 * @param message
	 * @param t
	 */
	public static void error(String message, Throwable t) {
		log.logError(HEADER, DEFAULT_LEVEL, message, t);
	}

	public static void info(int level, String message) {
		if (log != null) {
			log.logInfo(HEADER, level, message);
		}
	}

	/**
	 * close the log object
	 */
	public void close() {
		if (log != null) {
			log.close();
		}
		// Clearing the static log makes isDebugOn return false after closing.
		log = null;
		mapping = null;
	}
}
