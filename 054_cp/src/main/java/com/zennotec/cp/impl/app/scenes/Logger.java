package com.zennotec.cp.impl.app.scenes;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * Contains methods to print some debug info.
 * 
 */
class Logger {
	public static final String HEADER = "Scenes";
	
	public static final String LOG_PID = "bje.cp.scenes.debug";
	
	public static final int DEFAULT_LEVEL = 2;
	
	/**
	 * Maps log level numbers to names for ManagedLog; it is set to null on close.
	 */
	private HashIntObjNS mapping = new HashIntObjNS(3);
	
	
	/**
	 * Static so the static helpers can log; stays null before construction and after close, and
	 * then logging is silently skipped.
	 */
	private static ManagedLog log;

	
	/**
	 * Constructor
	 * 
	 * @param bc the bundle context
	 */
	public Logger(BundleContext bc) {
		mapping.put(0, "DEBUG");
		mapping.put(1, "PRINT_ON_CONSOLE");
		mapping.put(2, "DEFAULT_LEVEL");
		
		log = new ManagedLog(bc, mapping, LOG_PID, null);
	}
	
	/**
	 * @return true if debug is on
	 */
	public static boolean isDebugOn() {
		if (log != null) {
			// Debug output is tied to level 2, the same level the debug and error calls log with.
			return log.getLevel(DEFAULT_LEVEL);		
		}
		return false;
	}
	
	/**
	 * Prints given debug message.
	 * 
	 * @param msg the message
	 */
	public static void debug(String msg) {
		if (log == null) {
			return;
		}
		log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
	}
	
	/**
	 * Prints given error.
	 * 
	 * @param msg the message
	 */
	public static void error(String msg) {
		if (log == null) {
			return;
		}
		log.logError(HEADER, DEFAULT_LEVEL, msg, null);
	}
	
	/**
	 * Prints given error and exception thrown.
	 * 
	 * @param msg the message
	 * @param t the exception
	 */
	public static void error(String msg, Throwable t) {
		if (log == null) {
			return;
		}
		log.logError(HEADER, DEFAULT_LEVEL, msg, t);
	}
	
	/**
	 * Closes the middleware ManagedLog so that no more logging could be done. 
	 */
	public void close() {
		if (log != null) {
			log.close();
		}
		log = null;
		mapping = null;
	}

}
