package com.zennotec.cp.impl.gui.settings;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * Logger - wrapper for log.
 */
public class Logger
{
    /**
     * Logging header
     */
    public static final String HEADER = "Settings";
    
    /**
     * Level property for logger
     */
    public static final String LOG_PID = "bje.cp.gui.settings.debug";
    
    /**
     * Debug programming logger level
     */
    public static final int SETTINGS_LEVEL = 2;
    
    /**
     * Instance of the logger class.
     */
    private static ManagedLog log;
    
    /**
     * Mapping of debug levels;
     */
    private HashIntObjNS mapping = new HashIntObjNS(3);
    
    /**
     * Public constructor in order to be sure that logger is initialized.
     * 
     * @param bc bundle context
     */
    public Logger(BundleContext bc)
    {
        // These are the levels the managed log knows. Level 2 (SETTINGS_LEVEL) is the only one the
        // static methods log at.
        mapping.put(0, "DEBUG");
        mapping.put(1, "PRINT_ON_CONSOLE");
        mapping.put(SETTINGS_LEVEL, "SETTINGS_LEVEL");
        // The log is static, so each new Logger replaces it, and every static method uses the last
        // one created.
        log = new ManagedLog(bc, mapping, LOG_PID, null);
    }
    
    /**
     * Checks whether we are in debugging mode.
     * 
     * @return true if debugging mode is on or false otherwise
     */
    public static boolean isDebugOn()
    {
        // Before the first Logger is built, or after close, debugging counts as off.
        if (log != null)
        {
            return log.getLevel(SETTINGS_LEVEL);
        }
        return false;
    }
    
    /**
     * Logs a DEBUG message.
     * 
     * @param msg the message to log
     */
    public static void debug(String msg)
    {
        // Without a managed log, debug text goes to standard output rather than being dropped.
        if (log == null)
        {
            System.out.println("[" + HEADER + "]" + msg);
        }
        else
        {
            log.logDebug(HEADER, SETTINGS_LEVEL, msg, null);
        }
    }
    
    /**
     * Logs an error without an exception.
     * 
     * @param msg the message to log
     */
    public static void error(String msg)
    {
        error(msg, null);
    }
    
    /**
     * Logs an error with an exception.
     * 
     * @param msg the message to log
     * @param t the exception to log
     */
    public static void error(String msg, Throwable t)
    {
        // Errors always go to standard output, and also to the managed log when one exists.
        System.out.println(HEADER + ": " + msg);
        if (t != null)
        {
            t.printStackTrace();
        }
        if (log != null)
        {
            log.logError(HEADER, SETTINGS_LEVEL, msg, t);
        }
    }
    
    /**
     * Closes the instance of logger class.
     */
    public void close()
    {
        if (log != null)
        {
            log.close();
        }
        // After this, debug calls print to standard output and errors are only printed.
        log = null;
        mapping = null;
    }
}
