/*
 * Starts a single flexisip process after writing a route file whose one line maps the group-call
 * address to the given peers. call runs generateRoute to check and format the peers, writes the
 * result with updateRoutes, then launches the process with this object as its callback. The synch
 * lock and a non-null flexisip reference keep a second process from starting. terminate asks the
 * process to stop, and onClose or onCloseHang clears the reference so call can run again. Process
 * output lines go to the debug log.
 */
package com.zennotec.cp.impl.sys.linphone;

import com.zennotec.cp.sys.linphone.FlexisipService;
import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcessCallback;

import java.io.FileOutputStream;

public class FlexisipServiceImpl implements FlexisipService, TerminalMonitoredProcessCallback {

    /** Debugging support. */
    private static int ___dbgindex = Logger.addDebugProperty("bje.linphone.debug.Flexisip");
    /** Flexisip path. */
    private static final String FLEXISIP_PATH = System.getProperty("bje.cp.flexisip.path", "flexisip");
    /** Flexisip debug flag. */
    private static final boolean FLEXISIP_DEBUG = Boolean.getBoolean("bje.cp.flexisip.debug");
    /** Kill */
    private static final String[] FLEXISIP_KILL_CMD = new String[] { "killall", "-9", "flexisip" };
    /** Route configuration. */
    private static final String FLEXISIP_ROUTE   = System.getProperty("bje.cp.flexisip.route", "/dynamic/bjestorage/data/groupcall.route");
    /** Synchronisation object. */
    private Object synch = new Object();
    /** Flexisip process. */
    private TerminalMonitoredProcess flexisip = null;

    private String generateRoute(String[] peers) {
        StringBuffer route = new StringBuffer();
        if (peers != null && peers.length >= 1) {
            route.append("<" + FLEXISIP_GROUPCALL + "> ");
            for(int i = 0; i < peers.length; i++) {
                String peer = peers[i];
                if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug("[FlexisipService][generateRoute] Processing peer '" + peer + "'");
                // Commas are rejected because they separate entries in the route line.
                if (peer == null || peer.length() == 0 || peer.indexOf(',') != -1) {
                    throw new IllegalArgumentException("Invalid peers[" + i + "] element '" + peer + "'");
                }
                // strip an enclosing "<...>" from the peer address
                int pos = peer.indexOf('<');
                if (pos >= 0) {
                    // The '>' must be the last character; "<sip:123456" has none, so indexOf
                    // returns -1 and the peer is rejected.
                    if (peer.indexOf('>') != (peer.length() - 1)) {
                        throw new IllegalArgumentException("Invalid peers[" + i + "] element '" + peer + "'");
                    }
                    // Keeps only the text between the first '<' and the final '>', dropping any
                    // display name before the bracket.
                    peer = peer.substring(pos+1, peer.length() - 1);
                }
                // Catches leftover brackets and an empty address, as with "<>".
                if (peer.indexOf('<') != -1 || peer.indexOf('>') != -1 || peer.length() == 0) {
                    throw new IllegalArgumentException("Invalid peers[" + i + "] element '" + peer + "'");
                }
                route.append('<');
                route.append(peer);
                route.append('>');
                if (i < peers.length-1) {
                    route.append(',');
                }
            }
            if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug("[FlexisipService][generateRoute] final route '" + route);
            route.append('\n');
            return route.toString();
        }
        else {
            // Reached for a null or zero-length array.
            throw new IllegalArgumentException("Invalid peers array : " + peers);
        }
    }

    /**
     * Overwrites the route file on every call and encodes it with the platform default charset.
     */
    private void updateRoutes(String route) throws Exception {
        FileOutputStream os = new FileOutputStream(FLEXISIP_ROUTE);
        os.write(route.getBytes());
        os.flush();
        os.close();
        if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug("[FlexisipService][updateRoutes] route updated in " + FLEXISIP_ROUTE);
    }
    
    public void call(String[] peers) throws Exception {
        if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug("[FlexisipService][call] Processing " + (peers != null ? (""+peers.length) : "-1") + " peers");
        synchronized (synch) {
            if (flexisip != null) {
                throw new Exception("Flexisip process already running!");
            }
            // An invalid peer throws here, before the file is written or the reference is set, so
            // call can be retried.
            String route = generateRoute(peers);
            updateRoutes(route);
            // The "--debug" option is added only when the bje.cp.flexisip.debug system property is
            // true.
            String[] FLEXISIP_CMD = (FLEXISIP_DEBUG ? new String[] { FLEXISIP_PATH, "--debug" } : new String[] { FLEXISIP_PATH });
            flexisip = new TerminalMonitoredProcess(FLEXISIP_CMD, 1000, false, this);
            flexisip.skipLines(500);
            if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug("[FlexisipService][call] Flexisip proces started : " + flexisip);
        }
    }

    public void terminate() {
        synchronized (synch) {
            if (flexisip != null) {
                if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug("[FlexisipService][terminate] Terminating flexisip : " + flexisip);
                // The reference is not cleared here; onClose or onCloseHang clears it once the
                // process ends.
                flexisip.destroy(500);
            }
            else {
                if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug("[FlexisipService][terminate] Flexisip already terminated.");
            }
        }
    }

    /**
     * @param line the error output line.
     * @param p is the process.
     */
    public void onErrLine(String line, TerminalMonitoredProcess p) {
        if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
            // When bje.cp.flexisip.sip is set, this drops "E: " lines and any "M: " line without "
            // SIP ", leaving mostly SIP messages.
            if (Boolean.getBoolean("bje.cp.flexisip.sip") && line != null && (line.startsWith("E: ") || (line.startsWith("M: ") && line.indexOf(" SIP ") == -1))) {
                return;
            }
            Logger.debug("[Flexisip/D] " + line);
        }
    }

    /**
     * @param line is the output line.
     * @param p is the process.
     */
    public void onOutLine(String line, TerminalMonitoredProcess p) {
        if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug("[Flexisip/d] " + line);
    }

    /**
     * Callback on regular close operation.
     * @param p is the process.
     */
    public void onClose(MonitoredProcess p) {
        if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug("[FlexisipService][onClose] Successfully terminated process : " + p);
        // Clearing the reference lets a later call start a new process.
        flexisip = null;
    }

    /**
     * Callback on close hang operation.
     * @param p is the process.
     */
    public void onCloseHang(MonitoredProcess p) {
        Logger.warning("[FlexisipService][onCloseHang] Killing process : " + p);
        try {
            // Kills every process named flexisip, not only this one; the reference is cleared only
            // if the kill command runs without throwing.
            MonitoredProcess kill = new MonitoredProcess(FLEXISIP_KILL_CMD, 1000, false, null);
            kill.waitFor();
            flexisip = null;
        }
        catch (Exception e) {
            if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.error("[FlexisipService][onCloseHang] Failed to kill flexisip!", e);
        }
    }
    
    /**
     * Prints routes for two valid peer sets, then two inputs that generateRoute rejects and whose
     * stack traces are printed.
     */
    public static void main(String[] argv) {
        FlexisipServiceImpl f = new FlexisipServiceImpl();
        System.out.println("route -> \n" + f.generateRoute(new String[] { "172.22.172.188", "peer.example" }));
        System.out.println("route -> \n" + f.generateRoute(new String[] { "126@sip.example", "\"10000000000\" <sip:10000000000@203.0.113.10>" }));
        try {
            System.out.println("route -> \n" + f.generateRoute(new String[] { "<sip:123456" }));
        }
        catch (Throwable t) { t.printStackTrace(); }
        try {
            System.out.println("route -> \n" + f.generateRoute(new String[] { "<>" }));
        }
        catch (Throwable t) { t.printStackTrace(); }
    }
    
}
