package com.zennotec.cp.impl.gui.settings;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * Static log facade of the settings screens; the static methods only log after an instance has
 * been constructed with a bundle context.
 */
public class Logger {

	public static final String HEADER = "Settings GUI";
	public static final String LOG_PID = "bje.cp.gui.settings.debug";

	public final static int DEFAULT_LEVEL = 2;

	private static ManagedLog log;
	private HashIntObjNS mapping = new HashIntObjNS(3);

	public Logger(BundleContext bc) {
		mapping.put(0, "DEBUG");
		mapping.put(1, "PRINT_ON_CONSOLE");
		mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");
		log = new ManagedLog(bc, mapping, LOG_PID, null);
	}

	public static void error(String msg) {
		if (log != null) {
			log.logError(HEADER, DEFAULT_LEVEL, msg, null);
		}
	}

	public void close() {
		if (log != null) {
			log.close();
		}
		log = null;
		mapping = null;
	}
}
