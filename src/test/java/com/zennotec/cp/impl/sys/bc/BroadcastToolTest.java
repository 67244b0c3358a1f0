/*
 * Tests the "bjebc" console commands by running them through Panel.command and checking the
 * returned text, the events queued by a listener, or the console output. The send tests read the
 * event back on the panel's own manager. The search test starts a second manager named "panel-2"
 * and captures System.out, because search results are printed later rather than returned.
 */
package com.zennotec.cp.impl.sys.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.bc.BroadcastEvent;
import com.zennotec.cp.sys.bc.BroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The console group "bjebc" typed at the panel: list, send (UDP on the loopback broadcast address
 * and over TCP) and search between two panels.
 */
public class BroadcastToolTest {

    @Test
    public void listPrintsTheListeners() throws Exception {
        BroadcastManager manager = BcPanels.manager();
        BcPanels.QueueListener listener = new BcPanels.QueueListener("T-LIST" + BcPanels.ID);
        manager.addBroadcastListener(listener);
        try {
            String out = Panel.command("bjebc list");
            // Each listener appears in the list as its topic, a space and its hash code.
            assertTrue(out, out.contains("T-LIST" + BcPanels.ID + " " + listener.hashCode()));
            // The manager's own listener for PanelsManager.BROADCAST_TOPIC is expected in the list
            // too.
            assertTrue(out, out.contains(PanelsManager.BROADCAST_TOPIC + " "));
        } finally {
            manager.removeBroadcastListener(listener);
        }
    }

    @Test
    public void sendBroadcastsOnLoopback() throws Exception {
        BroadcastManager manager = BcPanels.manager();
        BcPanels.QueueListener listener = new BcPanels.QueueListener("T-SEND" + BcPanels.ID);
        manager.addBroadcastListener(listener);
        try {
            // Arguments are topic, command and properties; "b:x:y" is split on its first colon,
            // giving "x:y".
            Panel.command("bjebc send T-SEND" + BcPanels.ID + " HELLO a:1;b:x:y");
            BroadcastEvent event = listener.next();
            assertNotNull("no broadcast received", event);
            assertEquals("HELLO", event.getCommand());
            assertEquals("1", event.getProperty("a"));
            assertEquals("x:y", event.getProperty("b"));
            // A message sent from the console carries this panel's friendly name and arrives from
            // the loopback address.
            assertEquals(manager.getMyPanelName(), event.getPanelName());
            assertEquals("127.0.0.1", event.getSenderAddress());
        } finally {
            manager.removeBroadcastListener(listener);
        }
    }

    @Test
    public void sendOverTcpReachesTheNamedPanelOnly() throws Exception {
        BroadcastManager manager = BcPanels.manager();
        BcPanels.QueueListener listener = new BcPanels.QueueListener("T-TCP" + BcPanels.ID);
        manager.addBroadcastListener(listener);
        try {
            Panel.command("bjebc send T-TCP" + BcPanels.ID + " HI tcp:127.0.0.1");
            BroadcastEvent event = listener.next();
            assertNotNull("no TCP broadcast received", event);
            assertEquals("HI", event.getCommand());
            assertNull(event.getProperty("tcp"));
            // next waits up to 3 s; null shows the message was not also delivered a second time.
            assertNull("sent twice", listener.next());
        } finally {
            manager.removeBroadcastListener(listener);
        }
    }

    @Test
    public void searchPrintsTheLivePanels() throws Exception {
        BcPanels.manager();
        BroadcastManagerImpl second = new BroadcastManagerImpl(Panel.context(), BcPanels.upnp("panel-2"));
        BcPanels.QueueListener app = new BcPanels.QueueListener("CP-SEARCH" + BcPanels.ID);
        second.addBroadcastListener(app);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // The Tee keeps writing to the real console while copying everything into a buffer;
        // autoflush pushes each println through at once.
        System.setOut(new PrintStream(new Tee(old, printed), true));
        try {
            Panel.command("bjebc search CP-SEARCH" + BcPanels.ID);
            long end = System.currentTimeMillis() + 10000;
            // Waits up to 10 s for the header line, then 200 ms more for the panel lines printed
            // after it.
            while (!printed.toString().contains("Live panels:") && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            Thread.sleep(200);
            String out = printed.toString();
            assertTrue(out, out.contains("Live panels: 1"));
            // Each panel line holds a tab, the IP, a tab and the friendly name.
            assertTrue(out, out.contains("\t127.0.0.1\tpanel-2"));
        } finally {
            // System.out is restored before the second manager is released, even when an assertion
            // failed.
            System.setOut(old);
            second.release();
        }
    }

    /** Copies what is printed to the console and keeps it. */
    static class Tee extends OutputStream {
        /**
         * The original console stream; b is the buffer that keeps the copy.
         */
        private final OutputStream a;
        private final OutputStream b;

        Tee(OutputStream a, OutputStream b) {
            this.a = a;
            this.b = b;
        }

        /**
         * Synchronized so writes from several threads reach both streams in the same order.
         */
        public synchronized void write(int c) throws java.io.IOException {
            a.write(c);
            b.write(c);
        }

        public synchronized void write(byte[] buf, int off, int len) throws java.io.IOException {
            a.write(buf, off, len);
            b.write(buf, off, len);
        }
    }
}
