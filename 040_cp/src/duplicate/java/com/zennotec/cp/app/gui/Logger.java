/*
 * Routes GUI log messages to a ManagedLog once a Logger has been constructed, and otherwise prints
 * them to standard output with a level tag. The log field is static, so creating one instance
 * switches every static call over to the ManagedLog, and close switches them back to the console.
 * Level numbers are mapped to names for the ManagedLog configured under the "bje.cp.gui.debug"
 * PID.
 */
package com.zennotec.cp.app.gui;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

public class Logger {

	public static final String HEADER = "GUI";

	public static final String LOG_PID = "bje.cp.gui.debug";

	public static final int DEFAULT_LEVEL = 2;
	public static final int DIALOG_MANAGER_LEVEL = 3;
	public static final int SOUND_MANAGER_LEVEL = 4;
	public static final int SCREEN_SAVER_LEVEL = 5;

	/**
	 * Level number to name table handed to ManagedLog; levels 0 and 1 have names but no constants
	 * here.
	 */
	private HashIntObjNS mapping = new HashIntObjNS(3);

	private static ManagedLog log;

	public Logger(BundleContext bc) {
		mapping.put(0, "DEBUG_ALL");
		mapping.put(1, "PRINT_ON_CONSOLE");
		mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");
		mapping.put(DIALOG_MANAGER_LEVEL, "DIALOG_MANAGER_LEVEL");
		mapping.put(SOUND_MANAGER_LEVEL, "SOUND_MANAGER_LEVEL");
		mapping.put(SCREEN_SAVER_LEVEL, "SCREEN_SAVER_LEVEL");
		log = new ManagedLog(bc, mapping, LOG_PID, null);
	}

	protected static boolean isDebugOn() {
		return isDebugOn(DEFAULT_LEVEL);
	}

	protected static boolean isDebugOn(int level) {
		// Without a ManagedLog every debug level reports off, so debug output guarded by isDebugOn
		// is skipped.
		if (log != null) {
			return log.getLevel(level);
		}
		return false;
	}

	protected static void debug(String msg) {
		debug(msg, null);
	}

	protected static void debug(String msg, Throwable t) {
		debug(msg, t, DEFAULT_LEVEL);
	}

	protected static void debug(String msg, Throwable t, int level) {
		if (log != null) {
			log.logDebug(HEADER, level, msg, t);
		} else {
			// The console fallback prints the message but ignores the level.
			System.out.println("[DEBUG] " + HEADER + ": " + msg);
			if (t != null) {
				t.printStackTrace();
			}
		}
	}

	protected static void info(String msg) {
		if (log != null) {
			log.logInfo(HEADER, DEFAULT_LEVEL, msg);
		} else {
			System.out.println("[INFO] " + HEADER + ": " + msg);
		}
	}

	protected static void error(String msg) {
		error(msg, null);
	}

	protected static void error(String msg, Throwable t) {
		error(msg, t, DEFAULT_LEVEL);
	}

	protected static void error(String msg, Throwable t, int level) {
		if (log != null) {
			log.logError(HEADER, level, msg, t);
		} else {
			System.out.println("[ERROR] " + HEADER + ": " + msg);
			if (t != null) {
				t.printStackTrace();
			}
		}
	}

	public void close() {
		if (log != null) {
			log.close();
		}
		// Cleared after closing so later static calls fall back to console output.
		log = null;
		mapping = null;
	}
}
