package com.zennotec.cp.impl.gui.shell;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * Logger - wrapper for log.
 */
public class Logger {

    /**
     * Logging header
     */
    public static final String HEADER = "Shell";

    /**
     * Level property for logger
     */
    public static final String LOG_PID = "bje.cp.gui.shell.debug";

    /**
     * Debug programming logger level
     */
    public static final int SHELL_LEVEL = 2;

    /**
     * Logger levle for programming mouse events.
     */
    public static final int MOUSE_LEVEL = 3;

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
     * @param bc
     *            bundle context
     */
    public Logger(BundleContext bc) {
        // Level numbers map to names for ManagedLog; SHELL_LEVEL and MOUSE_LEVEL are 2 and 3.
        mapping.put(0, "DEBUG");
        mapping.put(1, "PRINT_ON_CONSOLE");
        mapping.put(SHELL_LEVEL, "SHELL_LEVEL");
        mapping.put(MOUSE_LEVEL, "MOUSE_LEVEL");
        // The log is static, so building a second Logger replaces the one used by every static
        // method.
        log = new ManagedLog(bc, mapping, LOG_PID, null);
    }

    /**
     * Checks whether we are in debugging mode.
     * 
     * @return true if debugging mode is on or false otherwise
     */
    public static boolean isDebugOn() {
        // Before a Logger is built, or after close, debug is treated as off.
        if (log != null) {
            return log.getLevel(SHELL_LEVEL);
        }
        return false;
    }

    static boolean isMouseDebugOn() {
        if (log != null) {
            return log.getLevel(MOUSE_LEVEL);
        }
        return false;
    }

    /**
     * Logs an INFO message.
     * 
     * @param message
     *            the message to log
     */
    public static void info(String message) {
        // With bje.cp.shell.info set, messages go to the info log; otherwise they go through
        // debug.
        if (Boolean.getBoolean("bje.cp.shell.info")) {
            if (log != null) {
                log.logInfo(HEADER, SHELL_LEVEL, message);
            }
        } else {
            debug(message);
        }
    }

    /**
     * Logs a DEBUG message.
     * 
     * @param msg
     *            the message to log
     */
    public static void debug(String msg) {
        // Without a log, messages are printed to the console and never dropped.
        if (log == null) {
            System.out.println("[" + HEADER + "]" + msg);
        } else {
            log.logDebug(HEADER, SHELL_LEVEL, msg, null);
        }
    }

    /**
     * Logs an error without an exception.
     * 
     * @param msg
     *            the message to log
     */
    public static void error(String msg) {
        // Errors always print to the console, and also go to the log when one exists.
        System.out.println(HEADER + ": " + msg);
        if (log != null) {
            log.logError(HEADER, SHELL_LEVEL, msg, null);
        }
    }

    /**
     * Logs an error with an exception.
     * 
     * @param msg
     *            the message to log
     * @param t
     *            the exception to log
     */
    public static void error(String msg, Throwable t) {
        System.out.println(HEADER + ": " + msg);
        if (t != null) {
            t.printStackTrace();
        }
        if (log != null) {
            log.logError(HEADER, SHELL_LEVEL, msg, t);
        }
    }

    /**
     * Closes the instance of logger class.
     */
    public void close() {
        if (log != null) {
            log.close();
        }
        // The static log is cleared, so the static methods fall back to console output.
        log = null;
        mapping = null;
    }
}
