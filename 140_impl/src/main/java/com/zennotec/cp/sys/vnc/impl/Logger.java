/*
 * Wraps one static ManagedLog that every caller shares. The constructor builds it from a
 * three-entry map of level names and the debug property id, and close() releases it. The static
 * methods use whichever log the latest constructor set. So debug and error need a constructed,
 * unclosed Logger, while isDebugOn simply reports false otherwise.
 */
package com.zennotec.cp.sys.vnc.impl;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

class Logger {
    public static final String HEADER = "VNC";
    public static final String LOG_PID = "bje.cp.vnc.debug";
    public static final int DEFAULT_LEVEL = 2;

    private HashIntObjNS mapping = new HashIntObjNS(3);
    private static ManagedLog log;

    public Logger(BundleContext bc) {
        mapping.put(0, "DEBUG_ALL");
        mapping.put(1, "PRINT_ON_CONSOLE");
        mapping.put(2, "DEFAULT_LEVEL");
        log = new ManagedLog(bc, mapping, LOG_PID, null);
    }

    /**
     * Returns false before construction or after close, which lets callers guard building debug
     * text with it.
     */
    public static boolean isDebugOn() {
        return (log != null) ? log.getLevel(Logger.DEFAULT_LEVEL) : false;
    }

    public static void debug(String text) {
        log.logDebug(HEADER,DEFAULT_LEVEL,text,null);
    }

    public static void error(String text) {
        log.logError(HEADER,DEFAULT_LEVEL,text,null);
    }

    public static void error(String text, Throwable t) {
        log.logError(HEADER, DEFAULT_LEVEL, text, t);
    }

    public void close() {
        if(log != null) {
            log.close();
        }
        log = null;
        mapping = null;
    }
}
