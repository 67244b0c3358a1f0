/*
 * Static logging facade around a ManagedLog. The constructor stores the log in a static field, so
 * the static methods act only after one instance is built and until close(). debug and error have
 * no null check and must only be called in that window. The level checks return false when no log
 * exists.
 */
package com.zennotec.cp.impl.gui.browser;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

class Logger {

    public static final String HEADER = "BROWSERGUI";
    public static final String LOG_PID = "bje.cp.gui.browser.debug";
    public static final int DEFAULT_LEVEL = 2;
    public static final int INOUT_LEVEL = 3;

    private static ManagedLog log;
    /**
     * Maps level indexes to the names handed to ManagedLog.
     */
    private HashIntObjNS mapping = new HashIntObjNS(4);

    public Logger(BundleContext bc) {
        mapping.put(0, "DEBUG");
        mapping.put(1, "PRINT_ON_CONSOLE");
        mapping.put(2, "DEFAULT_LEVEL");
        mapping.put(3, "INOUT_LEVEL");
        // Assigns the shared static log, so a second instance replaces it for every caller.
        log = new ManagedLog(bc, mapping, LOG_PID, null);
    }

    public static boolean isInOutOn() {
        if (log != null) {
            return log.getLevel(INOUT_LEVEL);
        }
        return false;
    }

    public static boolean isDebugOn() {
        if (log != null) {
            return log.getLevel(DEFAULT_LEVEL);
        }
        return false;
    }

    public static void debug(String msg) {
        log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
    }

    public static void error(String text) {
        log.logError(HEADER, DEFAULT_LEVEL, text, null);
    }

    public static void error(String text, Throwable exception) {
        log.logError(HEADER, DEFAULT_LEVEL, text, exception);
    }

    public void close() {
        if (log != null) {
            log.close();
        }

        // After this, isInOutOn and isDebugOn return false.
        log = null;
        mapping = null;
    }
}
