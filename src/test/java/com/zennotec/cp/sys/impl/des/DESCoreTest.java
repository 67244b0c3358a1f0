/*
 * Tests the door-entry core through its "descore" console group and through the wrapper it hands
 * to a door-entry application. Before the class, it enables the console commands unless they are
 * already configured, starts a Station on the loopback address, and registers a Door. Registration
 * then polls until the core has set Door's wrapper and the command group answers. Door puts
 * incoming sessions and abort reasons into queues that the tests poll. dial places outgoing calls,
 * retrying while linphone is not yet up, and one test unregisters and re-registers to compare the
 * call history. The registration and the door are static state shared by all tests, so startCore
 * replaces reg and resets the wrapper on each start.
 */
package com.zennotec.cp.sys.impl.des;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.impl.sys.linphone.Station;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.des.DESIncomingSession;
import com.zennotec.cp.sys.des.DESService;
import com.zennotec.cp.sys.des.DESSession;
import com.zennotec.cp.sys.des.DESWrapper;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

/**
 * The door-entry core over the phone application container and linphone: the console group
 * "descore" (call, list, term, history, snapshot) and the history of the door station's calls.
 * The door-entry application that uses the core is stood in for by a DESService with one door
 * station on the loopback address, a linphonec stand-in that answers at its port.
 */
public class DESCoreTest {

    private static Door door;
    private static Station doorStation;
    private static ServiceRegistration reg;

    @BeforeClass
    public static void registerDoorEntryApplication() throws Exception {
        // The property is set only when it is absent, so a value given when the tests are launched
        // wins.
        if (System.getProperty("bje.cp.descore.commands") == null) {
            System.setProperty("bje.cp.descore.commands", "true");
        }
        // The station is created before the Door because the Door constructor reads its port.
        doorStation = new Station("127.0.0.1", "-a");
        door = new Door();
        startCore();
    }

    @AfterClass
    public static void unregisterDoorEntryApplication() {
        // reg is the latest registration, since historyIsKeptWhenTheCoreRestarts replaces it.
        reg.unregister();
    }

    /** Registers the application and waits until the core has handed it its wrapper. */
    private static void startCore() throws Exception {
        // Clearing the wrapper makes the loop wait for the new core's wrapper rather than a stale
        // one from an earlier registration.
        door.wrapper = null;
        reg = Panel.context().registerService(DESService.class.getName(), door, null);
        long end = System.currentTimeMillis() + 20000;
        // An answer starting with "Unknown" means the command group is not registered yet; the
        // loop waits up to 20 seconds for both conditions.
        while ((door.wrapper == null || Panel.command("descore list").startsWith("Unknown"))
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Only the wrapper is asserted; if the command group is still missing after the deadline,
        // the test goes on anyway.
        assertNotNull("core not launched", door.wrapper);
    }

    @Test
    public void callListAndTermAtTheConsole() throws Exception {
        String out = Panel.command("descore call 127.0.0.1:8081 secret:door1");
        assertTrue(out, out.contains("Signalling incoming call"));
        DESIncomingSession session = door.sessions.poll(5, TimeUnit.SECONDS);
        assertNotNull("no session signalled", session);
        assertEquals("door1@127.0.0.1", session.getPeerIP());
        assertNotNull(session.getDESMedia());
        assertTrue(Panel.command("descore list").contains("door1@127.0.0.1"));

        out = Panel.command("descore term door1@127.0.0.1");
        assertTrue(out, out.contains("door1@127.0.0.1"));
        String aborted;
        do {
            // the ends of the calls of the other tests come here too
            aborted = door.aborted.poll(5, TimeUnit.SECONDS);
        } while (aborted != null && !aborted.equals("door1@127.0.0.1"));
        // A poll that times out returns null and ends the loop, so a missing abort shows up here
        // as a failed equality.
        assertEquals("door1@127.0.0.1", aborted);
        assertFalse(Panel.command("descore list").contains("door1@127.0.0.1"));
    }

    @Test
    public void historyAndSnapshotOfACallToTheDoorStation() throws Exception {
        // The process id makes the station's user part unique to this test process.
        String station = ProcessHandle.current().pid() + "@127.0.0.1";
        DESSession session = dial(station);
        // History lines show the station with the door station's port appended: "None" while the
        // call is up and "Dismissed" once it has ended.
        station += ":" + doorStation.port;
        String out = Panel.command("descore history");
        assertTrue(out, out.contains(" new OUT:" + station + " None"));
        out = Panel.command("descore snapshot").trim();
        // The snapshot answer names a .jpg file directly under the bundle directory.
        assertTrue(out, out.startsWith("Image in " + Activator.getBundleDir() + "/") && out.endsWith(".jpg"));

        session.terminate();
        out = Panel.command("descore history");
        assertTrue(out, out.contains(" new OUT:" + station + " Dismissed"));
    }

    @Test
    public void historyIsKeptWhenTheCoreRestarts() throws Exception {
        // The "r" prefix keeps this station apart from the one in the other history test, which
        // uses the same process id.
        String station = "r" + ProcessHandle.current().pid() + "@127.0.0.1";
        dial(station).terminate();
        station += ":" + doorStation.port;
        String before = Panel.command("descore history");
        assertTrue(before, before.contains(" OUT:" + station + " Dismissed"));

        reg.unregister();
        // While the application is unregistered the command group is gone; after startCore the
        // history text must be identical to the text before.
        assertTrue(Panel.command("descore history").startsWith("Unknown command group"));
        startCore();
        assertEquals(before, Panel.command("descore history"));
    }

    @Test
    public void wrongCommandsAreAnswered() {
        // A call command given only an address is answered with text naming
        // ArrayIndexOutOfBoundsException.
        assertTrue(Panel.command("descore call 127.0.0.1:8081").contains("ArrayIndexOutOfBoundsException"));
        String out = Panel.command("descore nosuch");
        assertTrue(out, out.contains("Unrecognized DESCORE command") && out.contains("history"));
    }

    /** Dials the station as the door-entry application does and waits until it answers. */
    private static DESSession dial(String station) throws Exception {
        // A single 10-second deadline covers both the retries of dial and the wait for the call to
        // be established.
        long end = System.currentTimeMillis() + 10000;
        DESSession session = null;
        while (session == null) {
            try {
                session = door.wrapper.dial(station);
            } catch (Exception e) {
                // the container starts linphone when the core registers; it may not be up yet
                if (!e.getMessage().startsWith("Linphone not ready") || System.currentTimeMillis() > end) {
                    // Any other failure, or this one after the deadline, is thrown at once.
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        // Polls every 50 ms; the assertion below reports a call that never became established.
        while (!session.isEstablished() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("call not established", session.isEstablished());
        return session;
    }

    /** The door-entry application: one door station on the loopback address. */
    static class Door implements DESService {
        /**
         * Incoming sessions and abort reasons are queued so tests can wait for them with a
         * timeout.
         */
        final BlockingQueue<DESIncomingSession> sessions = new LinkedBlockingQueue<DESIncomingSession>();
        final BlockingQueue<String> aborted = new LinkedBlockingQueue<String>();
        final DefaultCPConfigurable config = new DefaultCPConfigurable("CP-DES", -1, true);
        /**
         * volatile so that the polling loop in startCore sees the wrapper the core sets.
         */
        volatile DESWrapper wrapper;

        Door() {
            // The configuration has one child node giving the door station's address and port.
            ConfigNode root = new ConfigNode();
            ConfigNode station = new ConfigNode();
            station.setProperty("IP", "127.0.0.1");
            station.setProperty("PORT", Integer.valueOf(doorStation.port));
            root.addChild(station);
            config.setConfig(root);
        }

        public void incomingDESSession(DESIncomingSession session) {
            sessions.add(session);
        }

        public void outgoingDESSessionAnswered() {
        }

        public void sessionAborted(String reason) {
            aborted.add(reason);
        }

        public CPConfigurable getApplicationConfiguration() {
            return config;
        }

        public void setDESWrapper(DESWrapper wrapper) {
            this.wrapper = wrapper;
        }

        public void showVideoWindow() {
        }

        public void historyEntriesChanged(int newEntries) {
        }

        public NetworkCameraControl getActiveCamera() {
            return null;
        }

        public void messageReceived(String sender, String msg) {
        }

        public void DTMFReceived(char digit) {
        }
    }
}
