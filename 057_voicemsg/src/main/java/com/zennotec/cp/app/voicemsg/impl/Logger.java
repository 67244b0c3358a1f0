/*
 * Wraps a ManagedLog under the header "Voice Message" and the configuration id in LOG_PID, and
 * logs every message at level 2. The log is static, so the static debug and error methods use
 * whichever instance was built last; close sets it back to null.
 */
package com.zennotec.cp.app.voicemsg.impl;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

class Logger
{
	public static final String HEADER = "Voice Message";

	public static final String LOG_PID = "bje.cp.voicemsg.debug";

	public static final int DEFAULT_LEVEL = 2;

	private HashIntObjNS mapping = new HashIntObjNS(3);

	private static ManagedLog log;

	public Logger(BundleContext bc)
	{
		mapping.put(0, "DEBUG_ALL");
		mapping.put(1, "PRINT_ON_CONSOLE");
		mapping.put(2, "DEFAULT_LEVEL");
		log = new ManagedLog(bc, mapping, LOG_PID, null);
	}

	public static boolean isDebugOn()
	{
		// After close the log is null, so debug is reported as off.
		if (log != null)
			return log.getLevel(DEFAULT_LEVEL);
		// log is closed
		return false;
	}

	public static void debug(String msg)
	{

		log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
	}

	public static void error(String msg)
	{

		log.logError(HEADER, DEFAULT_LEVEL, msg, null);
	}
	
	public static void error(String msg, Throwable t)
	{

		log.logError(HEADER, DEFAULT_LEVEL, msg, t);
	}
 	
	public void close()
	{
		if(log != null) log.close();
		log = null;
		mapping = null;
	}
}
