/*
 * Static logging facade over a ManagedLog with levels 0, 1 and 2 registered under
 * "bje.cp.descore.debug". Constructing an instance installs the shared static log. Until then
 * isDebugOn returns false, while debug and error rely on the log already existing. close releases
 * the log and clears it.
 */
package com.zennotec.cp.sys.impl.des;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

public class Logger {
    public static final String HEADER = "DESCORE";
    public static final String LOG_PID = "bje.cp.descore.debug";
    public static final int DEFAULT_LEVEL = 2;

    private HashIntObjNS mapping = new HashIntObjNS(3);
    private static ManagedLog log;

    public Logger(BundleContext bc) {
        mapping.put(0, "DEBUG_ALL");
        mapping.put(1, "PRINT_ON_CONSOLE");
        mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");

        log = new ManagedLog(bc, mapping, LOG_PID, null);
    }

    /**
     * Callers check this before building debug text, and it stays false when no log is installed.
     */
    public static boolean isDebugOn() {
        if (log != null) {
            return log.getLevel(DEFAULT_LEVEL);
        } else {
            return false;
        }
    }

    public static void debug(String msg) {
        log.logDebug(HEADER, 2, msg, null);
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
