package com.zennotec.cp.impl.app.shell;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * Convenience class for logging. Supports levels and logging to the
 * console.
 */
class Logger {
	public static final String HEADER = "Shell";
	public static final String LOG_PID = "bje.cp.shell.debug";
	
	// these map to argument levels used in the logging methods.
	public static final int SHELL_LEVEL = 2;
	public static final int MOUSE_LEVEL = 3;
	private HashIntObjNS mapping = new HashIntObjNS(3);

	/**
	 * Static so the static logging methods can reach it; each new Logger replaces the log for all
	 * callers.
	 */
	private static ManagedLog log;
	
	/**
	 * Constructor set up the mapping for levels and creates the {@link #log}.
	 */
	public Logger(BundleContext bc) {
		mapping.put(0, "DEBUG_ALL");
		mapping.put(1, "PRINT_ON_CONSOLE");
		mapping.put(SHELL_LEVEL, "SHELL_LEVEL");
		mapping.put(MOUSE_LEVEL, "MOUSE_LEVEL");
		// Until a Logger is constructed, and again after close, every logging call is silently
		// dropped except the console copy in error.
		log = new ManagedLog(bc, mapping, LOG_PID, null);
	}

	/**
	 * Is the general debug level of logging on?
	 * @return <code>true</code> if the log is on, otherwise false
	 */
	public static boolean isDebugOn() {
		if (log != null) {
			return log.getLevel(SHELL_LEVEL);
		}
		else {
			return false;
		}
	}
	
	/**
	 * Is the mouse debug level of logging on?
	 */
	static boolean isMouseDebugOn() {
		if (log != null) {
			return log.getLevel(MOUSE_LEVEL);
		}
		else {
			return false;
		}
	}
	
	/**
	 * Info output. Logged at info level if the system property
	 * bje.cp.shell.info is set, otherwise as debug output.
	 * 
	 * @param message
	 */
	public static void info(String message) {
		// Boolean.getBoolean reads a system property, so without it info messages only appear when
		// debug level is on.
		if (Boolean.getBoolean("bje.cp.shell.info")) {
			if (log != null) {
				log.logInfo(HEADER, SHELL_LEVEL, message);
			}
		}
		else {
			debug(message);
		}
	}

	/**
	 * Debug output
	 * 
	 * @param msg the message to log
	 */
	public static void debug(String msg) {
		if (log != null) {
			log.logDebug(HEADER, SHELL_LEVEL, msg, null);
		}
	}

	/**
	 * Error output - in addition to writing a message to the log, sends the message
	 * to System.out regardless of either level of logging.
	 * @param msg the message to log
	 */
	public static void error(String msg) {
		// Errors always reach the console, even before the log exists or after close.
		System.out.println(HEADER + ": " + msg);
		if (log != null) {
			log.logError(HEADER, SHELL_LEVEL, msg, null);
		}
	}

	/**
	 * Error output - in addition to writing a message to the log, sends the message
	 * to System.out regardless of either level of logging.
	 * @param msg the message to log
	 * @param t the error that generated this message.
	 */
	public static void error(String msg, Throwable t) {
		System.out.println(HEADER + ": " + msg);
		if (log != null) {
			log.logError(HEADER, SHELL_LEVEL, msg, t);
		}
	}

	public void close() {
		if (log != null) {
			log.close();
		}
		log = null;
		// Close nulls the shared static log, so logging from any class stops, not just through
		// this instance.
		mapping = null;
	}

}
