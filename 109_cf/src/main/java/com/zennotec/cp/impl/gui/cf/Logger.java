/*
 * Wraps one static ManagedLog so that control frame GUIs can log through static calls. The
 * constructor creates that log from a three-entry level map and the LOG_PID key. debug and error
 * put the GUI's type and instance id in front of each message, and both need a Logger to have been
 * constructed and not yet closed.
 */
package com.zennotec.cp.impl.gui.cf;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

class Logger
{

	public static final String HEADER = "ControlFramesGUI";

	public static final String LOG_PID = "bje.cp.gui.cf.debug";

	public static final int DEFAULT_LEVEL = 2;

	private HashIntObjNS mapping = new HashIntObjNS(3);

	private static ManagedLog log;

	public Logger(BundleContext bc)
	{
		mapping.put(0, "DEBUG");
		mapping.put(1, "PRINT_ON_CONSOLE");
		mapping.put(2, "DEFAULT_LEVEL");

		log = new ManagedLog(bc, mapping, LOG_PID, null);
	}

	/**
	 * Returns false when no Logger has been constructed or after close.
	 */
	public static boolean isDebugOn()
	{
		if (log != null)
				return log.getLevel(DEFAULT_LEVEL);
		else
				return false;
	}

	public static void debug(AbstractControlFrameGUI gui, String msg)
	{
		msg = gui.getType() + ", " + gui.getInstanceId() + ": " + msg;
		log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
	}

	private static void error(String msg, Throwable t)
	{
		log.logError(HEADER, DEFAULT_LEVEL, msg, t);
	}

	public static void error(AbstractControlFrameGUI gui, String msg, Throwable t)
	{
		msg = gui.getType() + ", " + gui.getInstanceId() + ": " + msg;
		error(msg, t);
	}

	public void close()
	{
		if (log != null)
				log.close();
		log = null;
		mapping = null;
	}

}
