package com.zennotec.cp.impl.app.sonos;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * Static facade over ManagedLog, shared by the whole bundle. Until a Logger instance is
 * constructed, and after close, messages go to standard output instead.
 */
public class Logger {

    /**
     * Header to use for all log made with the Sonos application.
     */
    public static final String HEADER = "Sonos";
    /**
     * Property used to set the log state.
     */
    public static final String LOG_PID = "bje.cp.app.sonos.debug";
    /**
     * Default trace level.
     */
    public static final int DEFAULT_LEVEL =  2;
    /**
     * UPNP Communication trace level.
     */
    public static final int UPNP_COMM =  3;
    /**
     * Datapoint Communication trace level.
     */
    public static final int DP_COMM =  4;

    /// mapping to identify the trace level
    private HashIntObjNS mapping = new HashIntObjNS(3);

    /// log instance;
    private static ManagedLog log = null;

    /**
     * Constructing a Logger replaces the static log, so only one instance should be live at a
     * time. Levels 0 and 1 are named here so that ManagedLog can configure them alongside the
     * bundle's own levels through LOG_PID.
     */
    public Logger(BundleContext bc){
        mapping.put(0, "DEBUG");
        mapping.put(1, "PRINT_ON_CONSOLE");
        mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");
        mapping.put(UPNP_COMM, "UPNP_COMM");
        mapping.put(DP_COMM, "DP_COMM");
        log = new ManagedLog(bc, mapping, LOG_PID, null);
    }


    public static boolean isDebugOn(int level) {
        if(log != null)
            return log.getLevel(level);
        // With no log configured, every level counts as enabled, so debug messages are printed to
        // the console.
        return true;
    }

    /**
     * Log a message as debug
     * @param level the trace level
     * @param msg the message
     */
    public static void debug(int level, String msg) {
        if (log != null) {
            log.logDebug(HEADER, level, msg, null);
        } else {
            // The fallback output has no space after the header; for example it prints
            // "[Sonos]Project import started."
            System.out.println('[' + HEADER + ']' + msg);
        }
    }

    /**
     * Log a message as information
     * @param level the trace level
     * @param msg the message
     */
    public static void info(int level, String msg) {
        if (log != null) {
            log.logInfo(HEADER, level, msg);
        } else {
            System.out.println('[' + HEADER + ']' + msg);
        }
    }

    /**
     * Log a message as warning
     * @param level the trace level
     * @param msg the message
     */
    public static void warning(int level, String msg) {
        if (log != null) {
            log.logWarning(HEADER, level, msg, null);
        } else {
            System.out.println('[' + HEADER + ']' + msg);
        }
    }

    /**
     * Log a message as warning
     * @param level the trace level
     * @param msg the message
     * @param t an exception
     */
    public static void warning(int level, String msg, Exception t) {
        if (log != null) {
            log.logWarning(HEADER, level, msg, t);
        } else {
            System.out.println('[' + HEADER + ']' + msg);
            if(t != null)
              t.printStackTrace();
        }
    }

    /**
     * Log a message as error
     * @param level the trace level
     * @param msg the message
     */
    public static void error(int level, String msg) {
        if (log != null) {
            log.logError(HEADER, level, msg, null);
        } else {
            System.out.println('[' + HEADER + ']' + msg);
        }
    }

    /**
     * Log a message as error
     * @param level the trace level
     * @param msg the message
     * @param t an exception
     */
    public static void error(int level, String msg, Throwable t) {
        if (log != null) {
            log.logError(HEADER, level, msg, t);
        } else {
            System.out.println('[' + HEADER + ']' + msg);
            if(t != null)
                t.printStackTrace();
        }
    }

    /**
     * Close the log.
     */
    public void close(){
        if(log != null)
            log.close();
        // The static log is cleared even if another Logger instance opened it, so all static calls
        // fall back to the console afterwards.
        log = null;
        mapping = null;
    }
}
