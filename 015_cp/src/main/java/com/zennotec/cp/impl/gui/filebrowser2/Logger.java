/*
 * Wraps a ManagedLog kept in a static field, so the static debug and error calls write through
 * whichever log the most recent constructor created. The constructor names levels 0 to 2 in a
 * mapping and passes it with LOG_PID to the ManagedLog.
 */
package com.zennotec.cp.impl.gui.filebrowser2;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

public class Logger {
	
    public static final String HEADER = "FileBrowser";
    public static final String LOG_PID = "bje.cp.gui.file.debug";
    public static final int DEFAULT_LEVEL = 2;

    private HashIntObjNS mapping = new HashIntObjNS(3);
    private static ManagedLog log;

    public Logger(BundleContext bc) {
        mapping.put(0, "DEBUG");
        mapping.put(1, "PRINT_ON_CONSOLE");
        mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");
        log = new ManagedLog(bc, mapping, LOG_PID, null);
    }

    /**
     * Returns false when no log exists, before construction or after close; otherwise reports
     * whether level 2 is on.
     */
    public static boolean isDebugOn() {
        if (log != null) {
            return log.getLevel(DEFAULT_LEVEL);
        }
        return false;
    }

    public static void debug(String msg) {
        log.logDebug(Logger.HEADER, DEFAULT_LEVEL, msg, null);
    }

    public static void error(String msg) {
        log.logError(Logger.HEADER, DEFAULT_LEVEL, msg, null);
    }

    public static void error(String msg, Throwable exception) {
        log.logError(Logger.HEADER, DEFAULT_LEVEL, msg, exception);
    }

    /**
     * Clearing the static log affects every static caller, not only this instance.
     */
    public void close() {
        if (log != null) {
            log.close();
        }
        log = null;
        mapping = null;

    }
}
