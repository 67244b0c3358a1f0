/*
 * Sends debug and error messages tagged IRDA at level 2 through one static ManagedLog that the
 * constructor creates and close releases, so messages go out only between those calls.
 */
package com.zennotec.cp.app.irda.impl;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

class Logger
{

    public Logger(BundleContext bc)
    {
        mapping = new HashIntObjNS(3);
        mapping.put(0, "DEBUG_ALL");
        mapping.put(1, "PRINT_ON_CONSOLE");
        mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");
        // The instance constructor sets the shared static log that every static method uses.
        log = new ManagedLog(bc, mapping, "bje.cp.irda.debug", null);
    }

    public static boolean isDebugOn()
    {
        // Before construction or after close, debug output stays off.
        return log != null ? log.getLevel(DEFAULT_LEVEL) : false;
    }

    public static void debug(String msg)
    {
        if(isDebugOn())
            log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
    }

    public static void error(String msg)
    {
        log.logError(HEADER, DEFAULT_LEVEL, msg == null ? "" : msg, null);
    }

    public static void error(String msg, Throwable t)
    {
        log.logError(HEADER, DEFAULT_LEVEL, msg == null ? "" : msg, t);
    }

    public void close()
    {
        if(log != null)
            log.close();
        // Clearing the static field makes isDebugOn report false from then on.
        log = null;
        mapping = null;
    }

    public static final String HEADER = "IRDA";
    public static final String LOG_PID = "bje.cp.irda.debug";
    public static final int DEFAULT_LEVEL = 2;
    private HashIntObjNS mapping;
    private static ManagedLog log;
}
