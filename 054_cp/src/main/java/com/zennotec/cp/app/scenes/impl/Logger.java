package com.zennotec.cp.app.scenes.impl;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * Logging helper of the scenes bundle.
 */
class Logger {

	/**
	 * The header used for log messages
	 */
	public static final String HEADER = "Scenes";

	/**
	 * The PID used for logging properties
	 */
	public static final String LOG_PID = "bje.cp.scenes.debug";

	public static final int DEFAULT_LEVEL = 2;

	/**
	 * Constructs a new instance
	 *
	 * @param bc the bundle's bundle context
	 */
	public Logger(BundleContext bc) {
		// Level slots for ManagedLog: 0 and 1 are switches, and all messages here go at level 2.
		mapping.put(0, "DEBUG_ALL");          // logs ALL internal debug messages
		mapping.put(1, "PRINT_ON_CONSOLE");   // prints logger messages also on the console
		mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL"); // prints different level messages
		log = new ManagedLog(bc, mapping, LOG_PID, null);
	}

	/**
	 * Indicates if debug is enabled
	 *
	 * @return <code>true</code> if debug is enabled; otherwise <code>false</code>
	 */
	public static boolean isDebugOn() {
		// Before a Logger is constructed or after close, every logging call does nothing.
		if( log != null ) {
			return log.getLevel(DEFAULT_LEVEL);
		}
		return false;
	}

	/**
	 * Logs a message with level debug
	 *
	 * @param msg the log message
	 */
	public static void debug(String msg) {
		if( log == null ) {
			return;
		}
		log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
	}

	/**
	 * Logs a message with level error
	 *
	 * @param msg the log message
	 */
	public static void error(String msg) {
		if( log == null ) {
			return;
		}
		log.logError(HEADER, DEFAULT_LEVEL, msg, null);
	}

	/**
	 * Logs a message with level error
	 *
	 * @param msg the log message
	 * @param t the thrown exception
	 */
	public static void error(String msg, Throwable t) {
		if( log == null ) {
			return;
		}
		log.logError(HEADER, DEFAULT_LEVEL, msg, t);
	}

	/**
	 * Closes all resources
	 */
	public void close() {
		if( log != null ) {
			log.close();
		}
		log = null;
		mapping = null;
	}

	/**
	 * Static and set by the constructor, so the latest instance is the one used by the static
	 * methods.
	 */
	private static ManagedLog log;

	private HashIntObjNS mapping = new HashIntObjNS(3);
}
