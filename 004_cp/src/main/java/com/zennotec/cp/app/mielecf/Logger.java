package com.zennotec.cp.app.mielecf;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.KControlFrame;
import com.zennotec.cp.app.mielecf.app.MieleApplianceCF;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * This class is the logger class for the Miele Control Frame bundle
 */
public class Logger {
    /**
     * Header that will be printed in all logging messages.
     */
    public static final String HEADER = "CPMieleCF";
    /**
     * PID for configuration admin holding management settings for this logger.
     */
    public static final String LOG_PID= "bje.cp.mielecf.debug";

    /**
     * Default log level index.
     */
    public static final int DEFAULT_LEVEL = 2;// $JL-CST_FLDS$
    /**
     * UID matching log level index.
     */
    public static final int UID_MATCHING = 3;// $JL-CST_FLDS$

    /**
     * Initiate/gets log level index->log level name mapping.
     */
    private HashIntObjNS mapping = new HashIntObjNS(3);

    /**
     * Reference to the managed log utility class.
     */
    private static ManagedLog log;
    
    /**
     * Constructor.
     * @param mgr BundleContext
     */
    public Logger(BundleContext mgr) {

        // Indexes 0 to 3 name the levels ManagedLog exposes under LOG_PID; DEFAULT_LEVEL and
        // UID_MATCHING must match entries here.
        mapping.put(0, "DEBUG_ALL");
        mapping.put(1, "PRINT_ON_CONSOLE");
        mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");
        mapping.put(UID_MATCHING, "UID_MATCHING");
        // The log is static, so creating a second Logger replaces the one every static method
        // uses.
        log = new ManagedLog(mgr, mapping, LOG_PID, null);
    }

    /**
     * Checks if debug is enabled.
     * @return <code>true</code> if debug level index is set (by configuration 
     * admin),
     * <code>false</code>- otherwise.
     */
    public static boolean isDebugOn() {
        // Before construction or after close the static log is null, and all checks report off.
        if (log != null) return log.getLevel(DEFAULT_LEVEL);
        return false;
    }

    /**
     * Checks if UID matching debug is enabled.
     * @return <code>true</code> if the UID matching level index is set,
     * <code>false</code>- otherwise.
     */
    public static boolean isUIDDebugOn() {
        if (log != null) return log.getLevel(UID_MATCHING);
        return false;
    }

    /**
     * Logs debug message at the default level index.
     * @param appControl the control frame the message belongs to
     * @param msg debug message
     */
    public static void debug(MieleApplianceCF appControl, String msg) {
        // The casts assume appControl also implements DefaultCPConfigurable, KControlFrame and
        // KApplication; otherwise a ClassCastException is thrown.
        String header = "Miele Control Frame "
                      + ((DefaultCPConfigurable)appControl).getType() + ", "
                      + ((DefaultCPConfigurable)appControl).getInstanceId() + ", "
                      + "headline:" + ((KControlFrame)appControl).getName() + ", "
                      + "state:" + ((KApplication)appControl).state;
        // Unlike the other static methods there is no null check, so calling this after close
        // throws NullPointerException.
        log.logDebug(header, DEFAULT_LEVEL, msg, null);
    }
    
    /**
     * Logs UID matching debug.
     * @param msg debug message
     */
    public static void debugUIDMatching(String msg) {
        if (log == null) return;

        log.logDebug(HEADER, UID_MATCHING, msg, null);
    }

    /**
     * Logs error messages at the default level.
     * @param msg error message
     * @param error Throwable
     */
    public static void error(String msg, Throwable error) {
        if (log == null) return;

        log.logError(HEADER, DEFAULT_LEVEL, msg, error);
    }

    /**
     * Closes the logger and clears its internal structures.
     */
    public void close() {
        // Clears the shared static log, so logging from any class becomes a no-op, except debug,
        // which fails.
        if (log != null) log.close();
        //help the gc
        log = null;
        mapping = null;
    }
}
