package com.zennotec.cp.impl.sys.upnp;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * Wraps the <code>ManagedLog</code> used by this bundle.
 */
public class Logger {

    /**
     * Log header.
     */
    public static final String HEADER  = "UPNP";

    /**
     * Property for log.
     */
    public static final String LOG_PID = "bje.cp.upnp.debug";

    /**
     * Default debug value.
     */
    public static final int DEFAULT_LEVEL = 2;

    /**
     * Mapping from properties.
     */
    private HashIntObjNS mapping = new HashIntObjNS(3);

    /**
     * Reference to log.
     */
    private static ManagedLog log = null;

    /**
     * Constructs Logger with given <code>BundleContext</code>
     * reference.
     */
    public Logger(BundleContext bc) {
        // Indexes 0 to 2 name the log settings; DEFAULT_LEVEL 2 selects UPNP_LEVEL, which
        // isDebugOn checks.
        mapping.put(0, "DEBUG");
        mapping.put(1, "PRINT_ON_CONSOLE");
        mapping.put(2, "UPNP_LEVEL");

        // The log is static, so the newest Logger instance replaces the one used by all static
        // methods.
        log = new ManagedLog(bc, mapping, LOG_PID, null);
    }

    /**
     * Gets the debug value.
     */
    public static boolean isDebugOn() {
        if (log != null) {
            return log.getLevel(DEFAULT_LEVEL);
        }
        return false;
    }

    /**
     * Logs debug string.
     */
    public static void debug(String msg) {
        // Unlike isDebugOn, these methods do not check for null and throw once close has run or
        // before a Logger exists.
        log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
    }

    /**
     * Logs error string.
     */
    public static void error(String msg) {
        log.logError(HEADER, DEFAULT_LEVEL, msg, null);
    }

    /**
     * Logs error string and stack trace.
     */
    public static void error(String msg, Throwable t) {
        log.logError(HEADER, DEFAULT_LEVEL, msg, t);
    }

    /**
     * Method which closes log.
     */
    public void close() {
        if (log != null) {
            log.close();
        }
        // Clearing the static log makes isDebugOn return false after close, so guarded debug calls
        // are skipped.
        log     = null;
        mapping = null;
    }
}
