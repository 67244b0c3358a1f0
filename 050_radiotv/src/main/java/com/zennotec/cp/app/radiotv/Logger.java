package com.zennotec.cp.app.radiotv;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * This class should be use for logging messages concerning Web Radio/TV applications
 *
 */
public class Logger {

	// Log header
	public static final String HEADER = "Web Radio/TV";

	/**
	 * The configuration id under which this bundle's debug levels are managed.
	 */
	public static final String LOG_PID = "bje.cp.radiotv.debug";

	// Log levels
	/**
	 * Default level
	 */
	public static final int DEFAULT_LEVEL = 2;

	/**
	 * Information about stream metadata
	 */
	public static final int META_INFO_LEVEL = 3;


	/**
	 * Mapping log levels' names with their identificators
	 */
	private HashIntObjNS mapping = new HashIntObjNS(3);

	private static ManagedLog log;


	/**
	 * Every instance replaces the shared static log, so the most recently constructed Logger
	 * serves all static calls.
	 */
	public Logger(BundleContext bc) {
		// Initializes mapping -> Use a common trace utility
		// Adds default levels
		mapping.put(0, "DEBUG_ALL");
		mapping.put(1, "PRINT_ON_CONSOLE");

		// Adds custom levels
		mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");
		mapping.put(META_INFO_LEVEL, "META_INFO_LEVEL");

		// Instantiates a common trace utility
		log = new com.zalnoren.util.ref.ManagedLog(bc, mapping, LOG_PID, null);
	}


	/**
	 * Checks whether a debug log level is enabled
	 *
	 * @return true if log level is enabled and
	 *         false otherwise
	 */
	public static boolean isDebugOn() {
		boolean ret = false;

		if (log != null) {
			ret = log.getLevel(DEFAULT_LEVEL);
		}

		return ret;
	}

	/**
	 * Checks whether a debug log level is enabled
	 *
	 * @return true if log level is enabled and
	 *         false otherwise
	 */
	public static boolean isMetaDebugOn() {
		boolean ret = false;

		if (log != null) {
			ret = log.getLevel(META_INFO_LEVEL);
		}

		return ret;
	}


	/**
	 * Logs a message with the DEBUG level
	 *
	 * @param msg String
	 */
	public static void debug(String msg) {
		if (log != null) {
			log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
		}
	}

	/**
	 * Logs a message with the DEBUG level containing additional information
	 * about the current stream's meta data.
	 *
	 * @param msg String
	 */
	public static void debugMetaInfo(String msg) {
		if (log != null) {
			log.logDebug(HEADER, META_INFO_LEVEL, msg, null);
		} else {
			//if there is no log - print the message in the console.
			System.out.println("ICY: " + msg);
		}
	}


	/**
	 * Logs a message with the ERROR level
	 *
	 * @param msg String
	 */
	public static void error(String msg) {
		if (log != null) {
			log.logError(HEADER, DEFAULT_LEVEL, msg, null);
		}
	}

	/**
	 * Logs a message with the ERROR level together with a throwable
	 *
	 * @param msg String
	 */
	public static void error(String msg, Throwable t) {
		if (t != null) {
			// The stack trace is always printed, even when logging is off.
			t.printStackTrace();
		}

		if (log != null) {
			log.logError(HEADER, DEFAULT_LEVEL, msg, t);
		}
  }

	/**
	 * Performs cleanup work.
	 */
	public void close() {
		if (log != null) {
			log.close();
		}

	// Clearing the static reference turns all further static logging into no-ops until a new
	// Logger is constructed.
	log = null;
	mapping = null;
  }

}
