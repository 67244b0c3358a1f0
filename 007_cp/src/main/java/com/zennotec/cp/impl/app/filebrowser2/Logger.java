/*
 * Wraps a ManagedLog for the file browser, with static methods that log under the header
 * FileBrowser at level 2. Constructing a Logger creates the shared static log from a bundle
 * context, and close discards it.
 */
package com.zennotec.cp.impl.app.filebrowser2;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

public class Logger {

	public static final String HEADER = "FileBrowser";
    public static final String LOG_PID = "bje.cp.app.file.debug";
    public static final int DEFAULT_LEVEL = 2;

    private HashIntObjNS mapping = new HashIntObjNS(3);
    private static ManagedLog log;

    public Logger(BundleContext context) {
        mapping.put(0, "DEBUG");
        mapping.put(1, "PRINT_ON_CONSOLE");
        mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");

        log = new ManagedLog(context, mapping, LOG_PID, null);
    }

    public static boolean isDebugOn() {
        if (log != null) {
            // Debug output counts as on when level 2 is enabled. With no log, before construction
            // or after close, the result is false.
            return log.getLevel(DEFAULT_LEVEL);
        }

        return false;
    }

    public static void debug(String message) {
        // Uses the log without a null check, so a Logger must have been constructed and not
        // closed.
        log.logDebug(HEADER, DEFAULT_LEVEL, message, null);
    }

    public static void error(String message) {
        log.logError(HEADER, DEFAULT_LEVEL, message, null);
    }
    
    public static void error(String message, Throwable t) {
        log.logError(HEADER, DEFAULT_LEVEL, message, t);
    }

    public void close() {
        if (log != null) {
            log.close();
        }

        log = null;
        mapping = null;
    }
}
