package com.zennotec.cp.impl.sys.mielegw;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * The class wrapping the logging
 * utility and providing debug/info/error
 * utility methods with a fixed header.
 * In case of error, ManagedLog will add its own
 * header too.<br><br>
 *
 * The level of logging of this class is controled
 * by an internal member - mapping.
 * If the MIELE_LEVEL (2) is enabled
 * then the class logs everything.<br><br>
 *
 * This class should be instantiated only once.
 * Multiple instantiations will result in a 
 * non configurable logging.
 *
 */

public class Logger {
	/**
	 * The header for all messages
	 */
	public static final String HEADER = "CPMieleScan";

	/**
	 * The PID under which I'm configured
	 */
	public static final String LOG_PID = "bje.cp.mielegw.debug";

	/**
	 * The default logging level (MIELE_LEVEL)
	 */
	public static final int DEFAULT_LEVEL = 2;

	/**
	 * Level numbers 0..2 are the keys ManagedLog is configured with; isDebugOn and every log call
	 * use key 2, so renumbering here silently changes what is logged.
	 */
	private HashIntObjNS mapping = new HashIntObjNS(3);

	/**
	 * Static, so the last constructed Logger owns it and close() on any instance stops logging for
	 * all callers.
	 */
	private static ManagedLog log;
	

	/**
	 * The default constructor which initializes the ManagedLog
	 * with the logging level mapping
	 */
	public Logger(BundleContext bc) {
		mapping.put(0, "DEBUG");
		mapping.put(1, "PRINT_ON_CONSOLE");
		mapping.put(2, "MIELE_LEVEL"); // NOI18N
		log = new ManagedLog(bc, mapping, LOG_PID, null);
	}

	/**
	 * the method to check if MIELE_LEVEL is turned on
	 * @return true if MIELE_LEVEL is enabled
	 */
	public static boolean isDebugOn() {
		if (log != null) {
			// Returns false before construction or after close(), which is why callers guard error
			// output with this check.
			return log.getLevel(2);
		}
		return false;
	}


	/**
	 * Prints a debug message
	 * @param msg the message to print
	 */
	public static void debug(String msg) {
		// Unlike info(), there is no null guard here: calling before construction or after close()
		// throws NullPointerException.
		log.logDebug(HEADER, 2, msg, null);
	}

	/**
	 * Prints an info message
	 * @param msg the message to print
	 */
	public static void info(String msg) {
		if (log != null) {
			log.logInfo(HEADER, 2, msg);
		}
	}

	/**
	 * Prints an error message
	 * @param msg the message to print
	 */
	public static void error(String msg) {
		error(msg, null);
	}

	/**
	 * Prints an error message and an exception
	 * @param msg the message to print
	 * @param t the exception to print
	 */
	public static void error(String msg, Throwable t) {
		// Replaces a null message with "null" before handing it to ManagedLog.
		msg = msg == null ? "null" : msg; // NOI18N
		log.logError(HEADER, 2, msg, t);
	}

	/**
	 * This is a cleaning method - should be called
	 * on the termination of the bundle.
	 */
	public void close() {
		if (log != null) {
			log.close();
		}
		// Cleared even if close() ran before, so the static log stays null until a new Logger is
		// constructed.
		log = null;
		mapping = null;
	}
}
