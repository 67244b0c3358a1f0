package com.zennotec.cp.app.screensaver.impl;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

class Logger {


	public static final String HEADER="Screen Saver";
	public static final String LOG_PID = "bje.cp.screensaver.debug";
	public static final int DEFAULT_LEVEL = 2;

	/**
	 * Maps level numbers to names for ManagedLog; level 2 is the one this class uses.
	 */
	private HashIntObjNS mapping=new HashIntObjNS(3);

	/**
	 * Static, so all calls share the log of the latest instance; debug and error fail once close
	 * has set it to null.
	 */
	private static ManagedLog log;

	
	
	
	public Logger(BundleContext bc) {
		mapping.put(0, "DEBUG_ALL");
		mapping.put(1, "PRINT_ON_CONSOLE");
		mapping.put(2, "DEFAULT_LEVEL");
		log = new ManagedLog(bc, mapping, LOG_PID, null);
	}
	
	




	public static boolean isDebugOn() {
		// Safe to call before a Logger is made or after close; then it returns false.
		return (log!=null) && (log.getLevel(DEFAULT_LEVEL));
	}




	/**
	 * method for short debug printing
	 * @param message - message to be printed
	 */
	public static void debug(String message) {
		log.logDebug(HEADER, DEFAULT_LEVEL, message, null);
	}


	/**
	 * Error logging method
	 * @param message - message to be displayed
	 */
	public static void error(String message) {
		log.logError(HEADER, DEFAULT_LEVEL, message, null);
	}


	
	/**
	 * Error logging method
	 * @param message
	 * @param t
	 */
	public static void error(String message, Throwable t) {
		log.logError(HEADER, DEFAULT_LEVEL, message, t);
	}



	/**
	 * closing.
	 */
	public void close() {
		if (log!=null) {
			log.close();
		}
		log=null;
		mapping=null;
	}



}
