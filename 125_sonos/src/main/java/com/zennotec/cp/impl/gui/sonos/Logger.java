package com.zennotec.cp.impl.gui.sonos;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * Implements logging for Sonos GUI.
 */
public class Logger {
	/** Identifier for Log header. */
	public static final String HEADER = "Sonos";

	/** The PID of the managed log configuration. */
	public static final String LOG_PID = "bje.cp.gui.sonos.debug";

	/** Debug mask, default level. */
	public static final int DEFAULT_LEVEL = 2;

	/** Mapping of bit masks and their textual representations. */
	private HashIntObjNS mapping = new HashIntObjNS(3);
	private static ManagedLog log;

	/**
	 * Constructor.
	 */
	public Logger(BundleContext bc) {
		mapping.put(0, "DEBUG");
		mapping.put(1, "PRINT_ON_CONSOLE");
		mapping.put(2, "DEFAULT_LEVEL");

		// Assigns the static log shared by every caller; a second Logger instance would replace
		// it.
		log = new ManagedLog(bc, mapping, LOG_PID, null);
	}

	/**
	 * Returns whether debug is enabled for the given debug level.
	 *
	 * @return True if debug log is enabled.
	 */
	public static boolean isDebugOn(int level) {
		// Before construction or after close, every level counts as enabled, so messages still
		// reach the console fallback.
		if (log != null) {
			return log.getLevel(level);
		} else {
			return true;
		}
	}

	/**
	 * Logs debug with the given text.
	 *
	 * @param text
	 *            The text to log.
	 */
	public static void debug(int level, String text) {
		if (log != null) {
			log.logDebug(HEADER, level, text, null);
		} else {
			// Console fallback drops the level and prints the header in brackets directly before
			// the text, with no separating space.
			System.out.println(new StringBuffer().append("[" + HEADER + "]")
					.append(text).toString());
		}
	}

	/**
	 * Logs info with the given text.
	 *
	 * @param text
	 *            The text to log.
	 */
	public static void info(int level, String text) {
		if (log != null) {
			log.logInfo(HEADER, level, text);
		} else {
			System.out.println(new StringBuffer().append("[" + HEADER + "]")
					.append(text).toString());
		}
	}

	/**
	 * Logs warning with the given text.
	 *
	 * @param text
	 *            The text to log.
	 */
	public static void warning(int level, String text) {
		if (log != null) {
			log.logWarning(HEADER, level, text, null);
		} else {
			System.out.println(new StringBuffer().append("[" + HEADER + "]")
					.append(text).toString());
		}
	}

	/**
	 * Logs warning with the given text and cause.
	 *
	 * @param text
	 *            The text to log.
	 * @param cause
	 *            The cause of the warning.
	 */
	public static void warning(int level, String text, Exception cause) {
		if (log != null) {
			log.logWarning(HEADER, level, text, cause);
		} else {
			System.out.println(new StringBuffer().append("[" + HEADER + "]")
					.append(text).toString());
			if (cause != null)
				cause.printStackTrace();
		}
	}

	/**
	 * Logs error with the given text.
	 *
	 * @param text
	 *            The text to log.
	 */
	public static void error(int level, String text) {
		if (log != null) {
			log.logError(HEADER, level, text, null);
		} else {
			System.out.println(new StringBuffer().append("[" + HEADER + "]")
					.append(text).toString());
		}
	}

	/**
	 * Logs error with the given text and cause.
	 *
	 * @param text
	 *            The text to log.
	 * @param cause
	 *            The cause of the error.
	 */
	public static void error(int level, String text, Throwable cause) {
		if (log != null) {
			log.logError(HEADER, level, text, cause);
		} else {
			System.out.println(new StringBuffer().append("[" + HEADER + "]")
					.append(text).toString());
			if (cause != null)
				cause.printStackTrace();
		}
	}

	/**
	 * Closes the logger and performs necessary cleanup.
	 */
	public void close() {
		if (log != null) {
			log.close();
		}

		// Clearing the static log sends all later static calls to the console fallback.
		log = null;
		mapping = null;
	}
}
