/*
 * Process-wide logger. getInstance lazily creates one shared instance, and each level method
 * prints the source padded to 30 characters and the label padded to 12. It forwards info, warning
 * and severe messages to a ManagedLog once setBundleContext has created one. A message passes when
 * the current level is at or below the method's level, but finest needs the level to be exactly
 * LEVEL_FINEST.
 */
package com.zennotec.cp.app.energy.core.util;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

public class MyLogger
{
    private BundleContext bc = null;
    public static final String HEADER = "EnergyCore";
    public final static String LOG_PID = "bje.cp.energycore.debug";
    public static final int DEFAULT_LEVEL = 2;
    /**
     * Integer-to-name table handed to ManagedLog with LOG_PID; filled by the constructor and
     * dropped by close.
     */
    private HashIntObjNS mapping;
    /**
     * Static and shared by all callers; it stays null until setBundleContext, so until then the
     * level methods only print to the console.
     */
    private static ManagedLog log;

    public static final int LEVEL_FINEST = 0;
    public static final int LEVEL_FINE = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_WARNING = 3;
    public static final int LEVEL_SEVERE = 4;

    private int level = DEFAULT_LEVEL; // Default to INFO

    private static MyLogger myInstance = null;

    private MyLogger()
    {
        mapping = new HashIntObjNS(3);
        mapping.put(0, "DEBUG_ALL");
        mapping.put(1, "PRINT_ON_CONSOLE");
        mapping.put(2, "DEFAULT_LEVEL");
    }

    public void setBundleContext(BundleContext bc)
    {
        this.bc = bc;
        log = new ManagedLog(bc, mapping, LOG_PID, null);
    }

    public static synchronized MyLogger getInstance()
    {
        if(myInstance == null) myInstance = new MyLogger();
        return myInstance;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    public void finest(String source, String message)
    {
        if(level == LEVEL_FINEST) System.out.println(new StringBuffer(String.valueOf(StringFactory.extendString(source, 30))).append(StringFactory.extendString("FINEST", 12)).append(message).toString());
    }

    /**
     * At the default level 2 (INFO), fine and finest print nothing while info, warning and severe
     * do.
     */
    public void fine(String source, String message)
    {
        if(level <= LEVEL_FINE) System.out.println(new StringBuffer(String.valueOf(StringFactory.extendString(source, 30))).append(StringFactory.extendString("FINE", 12)).append(message).toString());
    }

    public void info(String source, String message)
    {
        if(level <= LEVEL_INFO)
        {
            System.out.println(new StringBuffer(String.valueOf(StringFactory.extendString(source, 30))).append(StringFactory.extendString("INFO", 12)).append(message).toString());
            if(log != null) log.logInfo(HEADER, 2, message);
        }
    }

    /**
     * Warning and severe lines go to System.err, lower levels to System.out; warnings are
     * forwarded through logInfo, severe messages through logError.
     */
    public void warning(String source, String message)
    {
        if(level <= LEVEL_WARNING)
        {
            System.err.println(new StringBuffer(String.valueOf(StringFactory.extendString(source, 30))).append(StringFactory.extendString("WARNING", 12)).append(message).toString());
            if(log != null) log.logInfo(HEADER, 2, message);
        }
    }

    public void severe(String source, String message)
    {
        if(level <= LEVEL_SEVERE)
        {
            System.err.println(new StringBuffer(String.valueOf(StringFactory.extendString(source, 30))).append(StringFactory.extendString("SEVERE", 12)).append(message).toString());
            if(log != null) log.logError(HEADER, 2, message, null);
        }
    }

    /**
     * After close, forwarding stops, while console output still follows the level.
     */
    public void close()
    {
        if(log != null) log.close();
        log = null;
        mapping = null;
    }
}
