/*
 * Static logging front end for the bundle: the constructor registers a ManagedLog under LOG_PID
 * with three named levels, and the static methods write through it with the HEADER tag at
 * DEFAULT_LEVEL.
 */
package com.zennotec.cp.app.wtimer.impl;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

public class Logger {

    public static final String HEADER = "WeeklyTimer";
    public static final String LOG_PID = "bje.cp.wtimer.debug";
    public static final int DEFAULT_LEVEL = 2;

    private HashIntObjNS mapping = new HashIntObjNS(3);
    /**
     * Static, so the most recently constructed Logger's log serves all static calls; null after
     * close.
     */
    private static ManagedLog log;

    public Logger(BundleContext bc) {
        mapping.put(0, "DEBUG_ALL");
        mapping.put(1, "PRINT_ON_CONSOLE");
        mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");

        log = new ManagedLog(bc, mapping, LOG_PID, null);
    }

    /**
     * Returns false when no log exists instead of failing.
     */
    public static boolean isDebugOn() {
        if (log != null) {
        return log.getLevel(DEFAULT_LEVEL);
        }
        return false;
    }

    /**
     * Requires a live log, meaning a Logger constructed and not yet closed.
     */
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
        if (log != null) {
            log.close();
        }
        log = null;
        mapping = null;
    }

}
