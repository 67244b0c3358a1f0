package com.zennotec.cp.app.alarmcu.impl;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * This class is a wrapper over the ManagedLog class from the util package. It
 * is introduced in order to easy debugging from one place by setting a simple
 * debug property.
 */
public class Logger {

	/**
	 * This field represents the header-identificator for the model.
	 */
	public final static String HEADER = "AlarmCU";

	/**
	 * This field represents the pid of the debug property.
	 */
	public final static String LOG_PID = "bje.cp.alarmcu.debug";

	/**
	 * This field represents the default level for debug messages.
	 */
	public final static int DEFAULT_LEVEL = 2;

	/**
	 * This field represents the level mapping.
	 */
	private HashIntObjNS mapping = new HashIntObjNS(3);

	/**
	 * This field represents the local reference to log instance for this bundle.
	 */
	private static ManagedLog log;

	/**
	 * Each new instance replaces the static log that all static methods share, so the last bundle
	 * start decides the log in use.
	 */
	public Logger(BundleContext bc) {
		// set up levels
		mapping.put(0, "DEBUG_ALL");
		mapping.put(1, "PRINT_ON_CONSOLE");
		mapping.put(2, "DEFAULT_LEVEL");

		// create the log
		log = new ManagedLog(bc, mapping, LOG_PID, null);
	}

	public static boolean isDebugOn() {
		if (log != null) {
			// Debug output depends on whether the level for DEFAULT_LEVEL is enabled.
			return log.getLevel(DEFAULT_LEVEL);
		}
		return false;
	}

	/**
	 * Calling this before a Logger is built, or after close, throws NullPointerException because
	 * log is null.
	 */
	public static void debug(String msg) {
		log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
	}

	public static void error(String msg) {
		log.logError(HEADER, DEFAULT_LEVEL, msg, null);
	}

	public static void error(String msg, Throwable t) {
		log.logError(HEADER, DEFAULT_LEVEL, msg, t);
	}

	public void close() {
		if (log != null) {
			log.close();
		}
		// Clearing the static log turns isDebugOn to false.
		log = null;
		mapping = null;
	}

}
