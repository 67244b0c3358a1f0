package com.zennotec.cp.gui.camera.impl;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * Wrapper class behind the <code>ManagedLog</code>.
 */
public class Logger {

	/**
	 * Logging header.
	 */
	public static final String HEADER = "Camera"; //$NON-NLS-1$

	/**
	 * Log configuration identifier.
	 */
	public static final String LOG_PID = "bje.cp.camera.gui.debug"; //$NON-NLS-1$

	/**
	 * Overall debug level.
	 */
	public static final int DEFAULT_LEVEL = 0x2;

	/**
	 * Debug level - camera archiving.
	 */
	public static final int CAMERA_ARCHIVE_LEVEL = 0x3;

	/**
	 * Logger usage.
	 */
	private static ManagedLog log;

	/**
	 * Mapping.
	 */
	private HashIntObjNS mapping = new HashIntObjNS(3);

	/**
	 * Create default logger usage.
	 * 
	 * @param bc Bundle context.
	 */
	public Logger(BundleContext bc) {
		// Level names 0 and 1 occupy the low slots, so the application levels start at 2; each
		// name maps one level for the log configuration.
		mapping.put(0, "DEBUG"); //$NON-NLS-1$
		mapping.put(1, "PRINT_ON_CONSOLE"); //$NON-NLS-1$
		mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL"); //$NON-NLS-1$
		mapping.put(Logger.CAMERA_ARCHIVE_LEVEL, "CAMERA_ARCHIVE_LEVEL"); //$NON-NLS-1$

		// create logger
		log = new ManagedLog(bc, mapping, LOG_PID, null);
	}

	/**
	 * Check for logging the default level messages.
	 */
	public static boolean isDebugOn() {
		// Returns false before a Logger is created or after close, so callers can guard messages
		// with it.
		return log != null ? log.getLevel(DEFAULT_LEVEL) : false;
	}

	/**
	 * Check for logging the specified level messages.
	 */
	public static boolean isDebugOn(int level) {
		return log != null ? log.getLevel(level) : false;
	}

	/**
	 * Debug default level message.
	 * 
	 * @param msg Debug message.
	 */
	public static void debug(String msg) {
		// Unlike info, debug and error do not check for a null log and fail if called before
		// construction or after close.
		log.logDebug(Logger.HEADER, DEFAULT_LEVEL, msg, null);
	}

	/**
	 * Debug specified level message.
	 * 
	 * @param level Log level.
	 * @param msg Debug message.
	 */
	public static void debug(int level, String msg) {
		log.logDebug(Logger.HEADER, level, msg, null);
	}

	/**
	 * Error default level message.
	 * 
	 * @param msg Error message.
	 */
	public static void error(String msg) {
		log.logError(Logger.HEADER, DEFAULT_LEVEL, msg, null);
	}

	/**
	 * Error default level message.
	 * <p>
	 * Logs the error message and the associated exception.
	 * 
	 * @param msg Error message.
	 * @param t Exception associated with the error. This value may be <code>null</code>.
	 */
	public static void error(String msg, Throwable t) {
		log.logError(Logger.HEADER, DEFAULT_LEVEL, msg, t);
	}

	/**
	 * Log info level message.
	 * 
	 * @param level Info message level.
	 * @param message Info message.
	 */
	public static void info(int level, String message) {
		// Info messages are dropped silently when no log is open.
		if (log != null) {
			log.logInfo(Logger.HEADER, level, message);
		}
	}

	/**
	 * Closes the log.
	 */
	public void close() {
		if (log != null) {
			log.close();
		}

		// Clearing the static log makes later isDebugOn calls return false and info calls do
		// nothing.
		log = null;
		mapping = null;
	}
}
