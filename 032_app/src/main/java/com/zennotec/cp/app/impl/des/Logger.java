package com.zennotec.cp.app.impl.des;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * Class for handling log messages. It uses the <b>Managed Log
 * Tool</b> for this, which is controlled by a Managed Service with pid
 * "bje.cp.app.des.debug".
 */
public class Logger {

	/** the header for the log messages */
	public static final String HEADER = "DES";
	/** the log service pid to observe for debugging */
	public static final String LOG_PID = "bje.cp.app.des.debug";
	/** the level used for all log messages */
	public static final int DEFAULT_LEVEL = 2;
	
	/** mapping for the Managed Log */
	private HashIntObjNS mapping = new HashIntObjNS(3);
	/** the Managed Log object */
	private static ManagedLog log;

	/**
	 * Class constructor creating a log with levels DEBUG, PRINT_ON_CONSOLE
	 * and DEFAULT_LEVEL.
	 * @param bc BundleContext BundleContext for access to the OSGi Framework
	 * resources.
	 */
	public Logger(BundleContext bc) {
		// Level 2 matches DEFAULT_LEVEL, the only level used for logging below.
		mapping.put(0, "DEBUG");
		mapping.put(1, "PRINT_ON_CONSOLE");
		mapping.put(2, "DEFAULT_LEVEL");

		// The log is static but set per instance, so the last Logger built owns it and close on
		// any instance clears it for all.
		log = new ManagedLog(bc, mapping, LOG_PID, null);
	}

	/**
	 * Checks if debug messages are written to log or console (depending on the
	 * Managed Log configuration).
	 *
	 * @return <code>true</code> if debug messages are written to the output,
	 * <code>false</code> otherwise.
	 */
	public static boolean isDebugOn() {
		if (log != null) {
			// isDebugOn checks for null, but debug and error do not and throw once the log is
			// unset.
			return log.getLevel(DEFAULT_LEVEL); 
		} else {
			return false;
		}
	}

	/**
	 * Writes a debug message on the current debugging output stream (e.g. a log
	 * file or a console - depending on the configuration of the Managed Log).
	 *
	 * @param msg A message written to the log if a debug level is enabled 
	 * for the current bundle.
	 */
	public static void debug(String msg) {
		log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
	}

	/**
	 * Writes an error message on the current debugging output stream (e.g. a log
	 * file or a console - depending on the configuration of the Managed Log).
	 *
	 * @param msg A message written to the log if a debug level is enabled for 
	 * the current bundle.
	 */
	public static void error(String msg) {
		log.logError(HEADER, DEFAULT_LEVEL, msg, null);
	}

	/**
	 * Writes an error message on the current debugging output stream (e.g. a log
	 * file or a console - depending on the configuration of the Managed Log).
	 *
	 * @param msg A message written to the log if a debug level is enabled for 
	 * the current bundle.
	 * @param t An object associated with the message. If the value of the object
	 * is different than <code>null</code> the stack trace of the object will be 
	 * printed right after the message.
	 */
	public static void error(String msg, Throwable t) {
		log.logError(HEADER, DEFAULT_LEVEL, msg, t);
	}

	/**
	 * Method used to close the debugging output stream (if needed).
	 * The managed log will be released.
	 */
	public void close() {
		if (log != null) {
			log.close();
		}
		// After close, every static debug or error call throws until a new Logger is built.
		log = null;
		mapping = null;
	}
}
