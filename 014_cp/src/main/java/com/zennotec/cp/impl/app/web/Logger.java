/*
 * Wraps one static ManagedLog so that the package can log through static calls under the CPWeb
 * header. Building an instance fills the level-to-name mapping and creates the shared log, and
 * close releases that log and sets it back to null. Before construction and after close, isDebugOn
 * answers false, so callers test it before calling debug.
 */
package com.zennotec.cp.impl.app.web;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

public class Logger {

    /**
     * Debug header.
     */
    public static final String HEADER = "CPWeb";

    /**
     * PID of the logging configuration.
     */
    public static final String LOG_PID = "bje.cp.webaccess.debug";

    /**
     * Log levels.
     */
    public static final int CP_WEB_ACCESS_LEVEL = 2;
    public static final int CP_WEB_APP_LEVEL    = 3;


    private HashIntObjNS mapping = new HashIntObjNS(3);
    private static ManagedLog log;

    public Logger(BundleContext bc) {
        mapping.put(0, "DEBUG_ALL");
        mapping.put(1, "PRINT_ON_CONSOLE");
        mapping.put(CP_WEB_ACCESS_LEVEL, "CP_WEB_ACCESS_LEVEL");
        mapping.put(CP_WEB_APP_LEVEL, "CP_WEB_APP_LEVEL");

        // The log is static, so a second instance replaces the first instance's log for every
        // static caller.
        log = new ManagedLog(bc, mapping, LOG_PID, null);
    }


    public static boolean isDebugOn() {
        if(log != null) {
            // The form without arguments checks the web access level, 2.
            return log.getLevel(CP_WEB_ACCESS_LEVEL);
        }
        return false;
    }

    public static boolean isDebugOn(int level) {
        if(log != null) {
            return log.getLevel(level);
        }
        return false;
    }

    public static void debug(String msg) {
        log.logDebug(HEADER, CP_WEB_ACCESS_LEVEL, msg, null);
    }

    public static void error(String msg) {
        log.logError(HEADER, CP_WEB_ACCESS_LEVEL, msg, null);
    }

    public static void error(String msg, Throwable t) {
        log.logError(HEADER, CP_WEB_ACCESS_LEVEL, msg, t);
    }

    public static void debug(int level, String msg) {
        log.logDebug(HEADER, level, msg, null);
    }

    public static void error(int level, String msg) {
        log.logError(HEADER, level, msg, null);
    }

    public static void error(int level, String msg, Throwable t) {
        log.logError(HEADER, level, msg, t);
    }

    public void close() {
        if(log != null) {
            log.close();
        }
        // Clearing the static field after closing makes every isDebugOn call report false from
        // then on.
        log = null;
        mapping = null;
    }
}
