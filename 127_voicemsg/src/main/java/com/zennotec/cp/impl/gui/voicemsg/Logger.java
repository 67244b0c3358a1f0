/*
 * Wraps one static ManagedLog so any class in the package can log through static methods once a
 * Logger instance exists. The constructor fills a level-name map keyed 0 to 2 and opens the log
 * under LOG_PID, and close releases it. Because the log is static, each new instance replaces the
 * previous one.
 */
package com.zennotec.cp.impl.gui.voicemsg;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

public class Logger {

	// consts
	public static final String HEADER = "Voice Message GUI";
	public static final String LOG_PID =
		"bje.cp.voicemsg.gui.debug";

	public static final int DEFAULT_LEVEL = 2;

	// internal vars
	private HashIntObjNS mapping = new HashIntObjNS(3);
	private static ManagedLog log;

	public Logger(BundleContext bc) {
		mapping.put(0, "DEBUG");
		mapping.put(1, "PRINT_ON_CONSOLE");
		mapping.put(2, "DEFAULT_LEVEL");
		log = new ManagedLog(bc, mapping, LOG_PID, null);
	}

	public static boolean isDebugOn() {
		// Returns false before any Logger was constructed and after close.
		if (log != null) {
			return log.getLevel(2);
		} else {
			return false;
		} 
	}
	
	public static void debug(String s) {
		log.logDebug(HEADER, 2, s, null);
	}
	
	public static void error(String s) {
		log.logError(HEADER, 2, s, null);
	}
	
	public static void error(String s, Throwable t) {
		log.logError(HEADER, 2, s, t);
	}
	
	/**
	 * Closes the logger. 
	 */
	public void close() {
		if (log != null) {
			log.close();
		}
		log = null;
		mapping = null;
	}
}
