/*
 * Holds one static ManagedLog under the header LogicEngine. The constructor maps levels 0 to 2 to
 * names and creates the log. The static methods then log at DEFAULT_LEVEL. isDebugOn returns false
 * before a Logger is built and after close.
 */
package com.zennotec.cp.impl.gui.logic;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

public class Logger {

	/** Log header */
	public static final String HEADER = "LogicEngine";
	/** Log PID */
	public static final String LOG_PID = "bje.cp.gui.logic.debug";
	/** Default log level */
	public static final int DEFAULT_LEVEL = 2; // display level
	private static ManagedLog log;

	private HashIntObjNS mapping = new HashIntObjNS(3);

	public Logger(BundleContext bc) {
		this.mapping.put(0, "DEBUG");
		this.mapping.put(1, "PRINT_ON_CONSOLE");
		this.mapping.put(2, "DEFAULT_LEVEL");

		// The log is static, so a second Logger replaces the log of the first.
		log = new ManagedLog(bc, mapping, LOG_PID, null);
	}

	public static boolean isDebugOn() {
		if (log != null)
			return log.getLevel(DEFAULT_LEVEL);

		return false;
	}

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
		if (log != null)
			log.close();

		log = null;
		this.mapping = null;
	}
}
