/*
 * Wraps one static ManagedLog that the constructor builds from the bundle context with three named
 * levels; the static debug and error methods all log at level 2 and silently do nothing before an
 * instance is built or after close.
 */
package com.zennotec.cp.app.player.impl;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

public class Logger
{
    //Define the logging format
    public static final String HEADER = "MPlayer";
    public static final String LOG_PID = "bje.cp.mplayer.debug";
    public static final int DEFAULT_LEVEL = 2;

    /**
     * Level numbers 0 to 2 mapped to names, sized for exactly these three entries.
     */
    private HashIntObjNS mapping = new HashIntObjNS(2 + 1);
    private static ManagedLog log;

    public Logger(BundleContext bc)
    {
        /*
        Put the new logging levels in the HashIntObjNS object
        */
        mapping.put(0, "DEBUG_ALL");
        mapping.put(1, "PRINT_ON_CONSOLE");
        mapping.put(2, "DEFAULT_LEVEL");

        log = new ManagedLog(bc, mapping, LOG_PID, null);
    }

    public static boolean isDebugOn()
    {
        if(log != null) return log.getLevel(DEFAULT_LEVEL);
        else return false;
    }
    
    public static void debug(String  msg)
    {
        if(log != null) log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
    }
    
    public static void error(String msg)
    {
        if(log != null) log.logError(HEADER, DEFAULT_LEVEL, msg, null);
    }

    public static void error(String msg, Throwable t)
    {
        // The stack trace is printed even when no log is active.
        if(t != null) t.printStackTrace();
        if(log != null) log.logError(HEADER, DEFAULT_LEVEL, msg, t);
    }

    public void close()
    {
        if(log != null) log.close();
        // The log is static, so closing any one instance silences every caller.
        log = null;
        mapping = null;
    }
}
