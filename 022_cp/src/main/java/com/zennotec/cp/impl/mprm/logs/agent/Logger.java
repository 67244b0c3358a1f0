/*
 * Static logging facade over a ManagedLog configured through the LOG_PID property. The constructor
 * stores the ManagedLog in a static field, so the static methods rely on an instance having been
 * built, as Activator.start does. close clears that field.
 */
package com.zennotec.cp.impl.mprm.logs.agent;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

public class Logger {
    public static final String HEADER = "MPRMLogsAgent";
    public static final String LOG_PID = "bje.cp.mprm.logs.agent.debug";
    /**
     * Every message is logged at this level, and isDebugOn reports whether this same level is
     * enabled.
     */
    public static final int DEFAULT_LEVEL = 4;
    /** Maps levels to names */
    private HashIntObjNS mapping = new HashIntObjNS(3);
    /** Log */
    private static ManagedLog log;
    /**
     * Each construction replaces the shared static log with a new ManagedLog.
     */
    public Logger(BundleContext bc) {
        this.mapping.put(0, "DEBUG");
        this.mapping.put(1, "PRINT_ON_CONSOLE");
        this.mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");
        log = new ManagedLog(bc, this.mapping, LOG_PID, null);
    }

    /**
     * Returns false before any Logger is constructed and after close.
     */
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

    public static void info(String message){
        if(log != null) {
            log.logInfo(HEADER, DEFAULT_LEVEL, message);
        }
    }

    public static void error(String msg) {
        log.logError(HEADER, DEFAULT_LEVEL, msg, null);
    }

    public static void error(String msg, Throwable t) {
        log.logError(HEADER, DEFAULT_LEVEL, msg, t);
    }

    /**
     * After this, isDebugOn returns false and info does nothing.
     */
    public void close() {
        if(log != null) {
            log.close();
        }
        log = null;
        mapping = null;
    }

}
