/*
 * Wraps one static `ManagedLog` under the header "AVServer". The constructor maps the level
 * numbers 0 to 2 to names and creates that shared log, which all the static methods use. `close`
 * clears it, after which `isDebugOn` returns false.
 */
package com.zennotec.cp.impl.app.avserver;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

public class Logger {
    public static final String HEADER = "AVServer";
    public static final String LOG_PID = "bje.cp.app.avserver.debug";
    public static final int DEFAULT_LEVEL = 2;
    private HashIntObjNS mapping = new HashIntObjNS(3);
    private static ManagedLog log;
    public Logger(BundleContext bc){
        mapping.put(0, "DEBUG_ALL");
        mapping.put(1, "PRINT_ON_CONSOLE");
        mapping.put(2, "DEFAULT_LEVEL");
        // The log is static, so the most recently constructed `Logger` sets the log that every
        // static call uses.
        log = new ManagedLog(bc, mapping, LOG_PID, null);
    }
    public static boolean isDebugOn(int level){
        if(log != null)
            return log.getLevel(level);
        else
            return false;
    }
    public static void debug(int level, String message){
        log.logDebug(HEADER, level, message, null);
    }
    public static void error(int level, String message){
        log.logError(HEADER, level, message, null);
    }
    public static void error(int level, String message, Throwable throwable){
        log.logError(HEADER, level, message, throwable);
    }
    public void close(){
        if(log != null)
            log.close();
        log = null;
        mapping = null;
    }
}
