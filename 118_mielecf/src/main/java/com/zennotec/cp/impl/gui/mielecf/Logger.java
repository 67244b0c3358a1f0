/*
 * Routes this bundle's debug and error messages through one ManagedLog, which the constructor
 * creates and stores in a static field. The static methods use it from the time a Logger is built
 * until close() clears it. Messages tied to a GUI are prefixed with that GUI's type and instance
 * id.
 */
package com.zennotec.cp.impl.gui.mielecf;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

class Logger {

    public static final String HEADER = "Miele CF GUI";
    public static final String LOG_PID = "bje.cp.gui.mielecf.debug";
    public static final int DEFAULT_LEVEL = 2;

    private HashIntObjNS mapping = new HashIntObjNS(3);

    private static ManagedLog log;

    public Logger(BundleContext bc) {

        // Level numbers 0 to 2 are given names for the ManagedLog; level 2 (DEFAULT_LEVEL) is the
        // one every call in this class uses.
        mapping.put(0, "DEBUG");
        mapping.put(1, "PRINT_ON_CONSOLE");
        mapping.put(2, "DEFAULT_LEVEL");

        log = new ManagedLog(bc, mapping, LOG_PID, null);

    }

    public static boolean isDebugOn() {
        if (log != null) {
            return log.getLevel(DEFAULT_LEVEL);
        }

        return false;
    }

    public static void debug(MieleControlFrameGUI gui, String msg) {

        msg = gui.getType() + ", " + gui.getInstanceId() + ": " + msg;

        log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
    }

    public static void error(String msg, Throwable t) {
        log.logError(HEADER, DEFAULT_LEVEL, msg, t);
    }

    public static void error(MieleControlFrameGUI gui, String msg, Throwable t) {

        msg = gui.getType() + ", " + gui.getInstanceId() + ": " + msg;

        error(msg, t);
    }

    public void close() {

        if (log != null) {
            log.close();
        }
        log = null;
        mapping = null;
    }

}
