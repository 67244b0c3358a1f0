/*
 * Wraps a single static ManagedLog so any class in the bundle can log through static methods under
 * the MPRMUpdateAgent header at level 4. Constructing a Logger creates that log from the bundle
 * context and close releases it, so the static methods work between Activator.start and stop; info
 * and isDebugOn do nothing or return false when no log exists, while debug and error call it
 * directly.
 */
package com.zennotec.cp.impl.mprm.update.agent;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

public class Logger {

    public static final String HEADER = "MPRMUpdateAgent";
    public static final String LOG_PID = "bje.cp.mprm.update.agent.debug";

    public static final int DEFAULT_LEVEL = 4;

    private HashIntObjNS mapping = new HashIntObjNS(3);

    public Logger(BundleContext bc) {
        mapping.put(0, "DEBUG");
        mapping.put(1, "PRINT_ON_CONSOLE");
        mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");

        log = new ManagedLog(bc, mapping, LOG_PID, null);
    }

    /**
     * Static, so each new Logger replaces the log used by all callers.
     */
    private static ManagedLog log;

    public static boolean isDebugOn() {
        if (log != null) {
            return log.getLevel(DEFAULT_LEVEL);
        } else {
            return false;
        }
    }

    public static void debug(String msg) {
        log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
    }

    public static void info(String message) {
        if (log != null) {
            log.logInfo(HEADER, DEFAULT_LEVEL, message);
        }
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
