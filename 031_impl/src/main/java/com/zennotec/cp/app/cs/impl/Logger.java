/*
 * Wraps a single static ManagedLog under the "ControlScreen" header and the bje.cp.cs.debug id.
 * The constructor must run before the static debug and error calls, because they use the log it
 * creates, and close discards that log.
 */
package com.zennotec.cp.app.cs.impl;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

public class Logger {
    public static final String HEADER = "ControlScreen";

    public static final String LOG_PID = "bje.cp.cs.debug";   

    public static final int DEFAULT_LEVEL = 2;

    /**
     * Maps level numbers to the names handed to ManagedLog.
     */
    private HashIntObjNS mapping = new HashIntObjNS(3);
    /**
     * Static and shared, so constructing another Logger replaces the log that earlier code was
     * using.
     */
    private static ManagedLog log;

    public Logger(BundleContext bc) {

        mapping.put(0, "DEBUG_ALL");
        mapping.put(1, "PRINT_ON_CONSOLE");
        mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");

        log = new ManagedLog(bc, mapping, LOG_PID, null);
    }

   
    public static boolean isDebugOn() {
        // Reports false when no log exists, before construction or after close.
        return (log!=null)?log.getLevel(DEFAULT_LEVEL):false;
    } 

    public static void debug(String name) {
        log.logDebug(HEADER, DEFAULT_LEVEL, name, null);
    }

    public static void error(String s) {
        log.logError(HEADER, DEFAULT_LEVEL, s, null);
    }

    public static void error(String s, Throwable t) {
        log.logError(HEADER, DEFAULT_LEVEL, s, t);
    }

    public void close() {
        if(log !=null) log.close();
        log=null;
        mapping=null;
    }     
}
