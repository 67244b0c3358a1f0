/*
 * Routes this package's log messages to SysLibLog under the header CONFIG, always at level 5.
 */
package com.zennotec.cp.sys.config;

import com.zennotec.cp.impl.sys.lib.SysLibLog;

public class Logger {

	public static final String HEADER = "CONFIG";

	/**
	 * Callers check this before building debug strings.
	 */
	static boolean isDebugOn() {
		return SysLibLog.isDebugOn(5);
	}

	static void debug(String aDebug) {
		SysLibLog.debug(HEADER, 5, aDebug);
	}

	static void error(String aError) {
		SysLibLog.error(HEADER, 5, aError, null);
	}

	static void error(String aError, Throwable t) {
		SysLibLog.error(HEADER, 5, aError, t);
	}


}
