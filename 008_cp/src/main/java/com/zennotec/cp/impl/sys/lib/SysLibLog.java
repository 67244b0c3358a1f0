/*
 * Static logging front that routes through one ManagedLog, built by the constructor with a table
 * from level number to name. Each construction replaces the shared log, so every static method
 * uses the last instance created. isDebugOn reports false before construction and after close, but
 * the other methods need the log to be set.
 */
package com.zennotec.cp.impl.sys.lib;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

public class SysLibLog {
	// The SYS_LIB model name for debugging
	public final static String SYSLIB = "SYS_LIB";
	// All levels in sys.lib:
	// 0 - debug all
	// 1 - print also on console
	public final static int DPE_INIT_LEVEL = 2;
	public final static int DPE_COMM_LEVEL = 3;
	public final static int DPE_COMM_EX_LEVEL = 4;
	public final static int CONFIG_LEVEL= 5;
	public final static int SYSLIB_LEVEL = 6;

	private HashIntObjNS mapping = new HashIntObjNS(22);
	private static ManagedLog log;
	
	public SysLibLog(BundleContext bc) {
		mapping.put(0, "DEBUG_ALL");
		mapping.put(1, "PRINT_ON_CONSOLE");
		mapping.put(DPE_INIT_LEVEL, "DPE_INIT_LEVEL");
		mapping.put(DPE_COMM_LEVEL, "DPE_COMM_LEVEL");
		mapping.put(DPE_COMM_EX_LEVEL, "DPE_COMM_EX_LEVEL");
		mapping.put(SYSLIB_LEVEL, "SYSLIB_LEVEL");
		mapping.put(CONFIG_LEVEL, "CONFIG_LEVEL");
		log = new ManagedLog(bc, mapping, "syslib.debug", null);
	}

	public static boolean isDebugOn(int level) {
		if (log != null)
			return log.getLevel(level);
		else 
			return false;
	}

	public static void debug(String header, int level, String message, Throwable e) {
		log.logDebug(header, level, message, e);
	}

	public static void debug(String header, int level, String message) {
		log.logDebug(header, level, message, null);
	}
	
	/**
	 * Logs for the given source object; its text precedes the message.
	 */
	public static void debug(Object source, String header, int level, String message) {
		// Example: a source that prints as X and message m give the text X: m.
		log.logDebug(header, level, source + ": " + message, null);
	}

	public static void info(String header, int level, String message) {
		log.logInfo(header, level, message);
	}

	public static void error(String header, int level, String message, Throwable t) {
		// Only error replaces a null message, with an empty string.
		if (message == null) message = "";
		log.logError(header, level, message, t);
	}
	
	public static void error(Object source, String header, int level, String message, Throwable t) {
		error(header, level, source + ": " + message, t);
	}

	public void close() {
		log.close();
		// With the shared log gone, later isDebugOn calls return false.
		log = null;
		mapping = null;
	}
}
