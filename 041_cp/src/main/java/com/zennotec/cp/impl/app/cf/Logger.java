package com.zennotec.cp.impl.app.cf;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * A logging helper for control frames: access to debug option, debug and error logging is supported.
 * 
 */
class Logger {

    /**
     * The log header.
     */
    public static final String HEADER = "ControlFrames";

    /**
     * The configuration pid of the debug options for this log.
     */
    public static final String LOG_PID = "bje.cp.cf.debug";

    /**
     * The default level of the debug option <i>DEFAULT_LEVEL</i>.
     */
    public static final int DEFAULT_LEVEL = 2;

    /**
     * The mapping of debug levels to debug option names.
     */
    private HashIntObjNS mapping;

    /**
     * The managed log where all the text messages must be printed.
     */
    private static ManagedLog log;

    /**
     * Constructs a new <i>Logger</i> instance with the specified <i>BundleContext</i>.
     * 
     * @param bc the <i>BundleContext</i> for the parent application bundle
     */
    public Logger(BundleContext bc) {
        // Debug levels 0, 1 and 2 are mapped to the option names that ManagedLog reads under
        // LOG_PID.
        mapping = new HashIntObjNS(3);
        mapping.put(0, "DEBUG");
        mapping.put(1, "PRINT_ON_CONSOLE");
        mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");

        // The log is static, so every Logger instance shares it, and the most recent constructor
        // call replaces it.
        log = new ManagedLog(bc, mapping, LOG_PID, null);
    }

    /**
     * Checks if the <i>DEFAULT_LEVEL</i> debug option is turned on.
     * 
     * @return true if the <i>DEFAULT_LEVEL</i> debug option is on
     */
    public static boolean isDebugOn() {
        // Before construction or after close, debug output is reported as off instead of failing.
        if (log != null)
            return log.getLevel(DEFAULT_LEVEL);

        return false;
    }

    /**
     * Prints a debug <i>message</i> and associates it with the control frame <i>app</i>.
     * 
     * @param app the app the debug message is for
     * @param message the message
     */
    public static void debug(CFControlFrameImpl app, String message) {
        final String header = "Control Frame " + app.getType() + ", " + app.getInstanceId();

        // This uses the static log without a null check, so calling it before construction or
        // after close fails.
        log.logDebug(header, DEFAULT_LEVEL, message, null);
    }

    /**
     * Prints an error <i>message</i>, and additionally prints stack trace if enabled.
     * 
     * @param message the error message
     * @param t the associated throwable or null
     */
    private static void error(String message, Throwable t) {
        // Errors always go to standard output, even when the managed log's options would suppress
        // them.
        System.out.println("ControlFrames: " + message);
        log.logError(HEADER, DEFAULT_LEVEL, message, t);
    }

    /**
     * Prints an error <i>message</i> related to the <i>app</i> parameter and additionally prints stack trace if
     * enabled.
     * 
     * @param app the app the error belongs to
     * @param message the error message
     * @param t the associated throwable or null
     */
    public static void error(CFControlFrameImpl app, String message, Throwable t) {
        message = "Control Frame " + app.getType() + ", " + app.getInstanceId() + ": " + message;
        error(message, t);
    }

    /**
     * Closes the <i>Logger</i> instance.
     */
    public void close() {
        if (log != null)
            log.close();

        // The static log is cleared, so isDebugOn returns false afterwards while debug and error
        // would fail.
        log = null;
        mapping = null;
    }
}
