/*
 * Tests the broadcast manager's rules, partly by calling messageReceived directly and partly by
 * sending real broadcasts to listeners of the shared panel manager. Listeners queue their events,
 * and tests poll with timeouts to check both what arrives and that nothing more arrives. Topic
 * names carry the process-id suffix so parallel runs do not mix. The search tests start a second
 * manager named "panel-2" in the same process to act as another panel.
 */
package com.zennotec.cp.impl.sys.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.bc.BroadcastEvent;
import com.zennotec.cp.sys.bc.BroadcastLiveHandler;
import com.zennotec.cp.sys.bc.BroadcastManager;
import com.zennotec.cp.sys.bc.RemoteCP;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

/**
 * The rules the broadcast jobs rest on: message format, topic matching, repeated and TCP sending,
 * and the search for live panels.
 */
public class BroadcastManagerImplTest {

    @Test
    public void receivedMessagesAreParsedAndMatchedByTopic() throws Exception {
        // The cast gives access to messageReceived, which feeds a raw message text in without the
        // network.
        BroadcastManagerImpl manager = (BroadcastManagerImpl) BcPanels.manager();
        BcPanels.QueueListener topic = new BcPanels.QueueListener("T-PARSE" + BcPanels.ID);
        BcPanels.QueueListener other = new BcPanels.QueueListener("T-OTHER" + BcPanels.ID);
        // A "*" listener is expected to get events of every topic.
        BcPanels.QueueListener all = new BcPanels.QueueListener("*");
        manager.addBroadcastListener(topic);
        // The same listener is added twice; the test expects only one delivery per message.
        manager.addBroadcastListener(topic);
        manager.addBroadcastListener(other);
        manager.addBroadcastListener(all);
        try {
            // cmd comes before tpc here; the first event the topic listener gets must be the next
            // message's, so this one is expected not to reach it.
            manager.messageReceived("127.0.0.2", "cmd:X;tpc:T-PARSE" + BcPanels.ID);
            // Fields split on ";" and each field on its first ":" only, so "v:a:b" gives "a:b";
            // the empty field and "junk" without a colon must not stop parsing.
            manager.messageReceived("127.0.0.2", "tpc:T-PARSE" + BcPanels.ID + ";cmd:GO;nm:null;;v:a:b;junk");
            BroadcastEvent event = topic.next();
            assertEquals("GO", event.getCommand());
            assertEquals("T-PARSE" + BcPanels.ID, event.getTopic());
            assertEquals("a:b", event.getProperty("v"));
            // The literal "nm:null" is expected to give a null panel name, not the text "null".
            assertNull(event.getPanelName());
            assertEquals("127.0.0.2", event.getSenderAddress());
            // A second copy within 300 ms would mean the duplicate listener was registered twice.
            assertNull("listener added twice", topic.events.poll(300, TimeUnit.MILLISECONDS));
            assertNotNull(all.next());
            assertTrue(other.events.isEmpty());
        } finally {
            manager.removeBroadcastListener(topic);
            manager.removeBroadcastListener(other);
            manager.removeBroadcastListener(all);
        }
    }

    @Test
    public void mlpSendsTheMessageThatManyTimes() throws Exception {
        BroadcastManager manager = BcPanels.manager();
        BcPanels.QueueListener listener = new BcPanels.QueueListener("T-MLP" + BcPanels.ID);
        manager.addBroadcastListener(listener);
        try {
            Properties props = new Properties();
            // SEND_MULTIPLE_KEY set to "3" must give exactly three deliveries, and the key itself
            // is not passed on to receivers.
            props.put(BroadcastManager.SEND_MULTIPLE_KEY, "3");
            manager.broadcastMessage("T-MLP" + BcPanels.ID, "AGAIN", props);
            for (int i = 0; i < 3; i++) {
                BroadcastEvent event = listener.next();
                assertNotNull("send " + (i + 1) + " missing", event);
                assertNull(event.getProperty(BroadcastManager.SEND_MULTIPLE_KEY));
            }
            // Another 500 ms with no event shows a fourth send did not happen.
            assertNull("sent more than 3 times", listener.events.poll(500, TimeUnit.MILLISECONDS));
        } finally {
            manager.removeBroadcastListener(listener);
        }
    }

    @Test
    public void tcpSendGoesOnPastAReceiverThatFails() throws Exception {
        BroadcastManager manager = BcPanels.manager();
        BcPanels.QueueListener listener = new BcPanels.QueueListener("T-TCP2" + BcPanels.ID);
        manager.addBroadcastListener(listener);
        try {
            Properties props = new Properties();
            props.put(BroadcastManager.TCP_SEND_KEY, "127.0.0.3,127.0.0.1");
            manager.broadcastMessage("T-TCP2" + BcPanels.ID, "HI", props);
            BroadcastEvent event = listener.next();
            assertNotNull(event);
            assertEquals("127.0.0.1", event.getSenderAddress());
        } finally {
            manager.removeBroadcastListener(listener);
        }
    }

    @Test
    public void myPanelIsTheFriendlyName() throws Exception {
        BroadcastManager manager = BcPanels.manager();
        assertNotNull(manager.getMyPanelName());
        // The check is an exact name match: an extra suffix or null gives false.
        assertTrue(manager.isMyPanel(manager.getMyPanelName()));
        assertFalse(manager.isMyPanel(manager.getMyPanelName() + "x"));
        assertFalse(manager.isMyPanel(null));
    }

    @Test
    public void searchFindsEachPanelOnceAndAsksTheLiveHandler() throws Exception {
        BroadcastManager manager = BcPanels.manager();
        // A second manager in the same process acts as the panel "panel-2", with listeners for the
        // two app types searched below.
        BroadcastManagerImpl second = new BroadcastManagerImpl(Panel.context(), BcPanels.upnp("panel-2"));
        second.addBroadcastListener(new BcPanels.QueueListener("CP-LIVE" + BcPanels.ID));
        second.addBroadcastListener(new BcPanels.QueueListener("CP-DEAD" + BcPanels.ID));
        Hashtable props = new Hashtable();
        // The live handler is registered for the CP-DEAD app type only and answers false for every
        // panel it is asked about.
        props.put(BroadcastLiveHandler.APP_NAME_SERVICE_KEY, "CP-DEAD" + BcPanels.ID);
        BlockingQueue<RemoteCP> asked = new ArrayBlockingQueue<RemoteCP>(10);
        ServiceRegistration handler = Panel.context().registerService(BroadcastLiveHandler.class.getName(),
                (BroadcastLiveHandler) remote -> {
                    asked.add(remote);
                    return false;
                }, props);
        try {
            // The "*" search must list each panel once, this panel and panel-2, even with several
            // listeners on panel-2.
            RemoteCP[] all = search(manager, "*");
            assertEquals(Arrays.toString(all), 1, count(all, manager.getMyPanelName()));
            assertEquals(Arrays.toString(all), 1, count(all, "panel-2"));

            RemoteCP[] live = search(manager, "CP-LIVE" + BcPanels.ID);
            assertEquals(Arrays.toString(live), 1, live.length);
            assertEquals("panel-2", live[0].getFriendlyName());
            assertEquals("127.0.0.1", live[0].getIp());
            // The handler belongs to CP-DEAD, so a CP-LIVE search must not consult it.
            assertTrue(asked.isEmpty());

            RemoteCP[] dead = search(manager, "CP-DEAD" + BcPanels.ID);
            // With the handler answering false the panel is dropped from the result, and the
            // handler is expected to receive a RemoteCP carrying this panel's own name.
            assertEquals(Arrays.toString(dead), 0, dead.length);
            assertEquals(manager.getMyPanelName(), asked.poll().getFriendlyName());
        } finally {
            handler.unregister();
            // release stops the second manager so later tests see only the panel's own.
            second.release();
        }
    }

    @Test
    public void onlyOneSearchAtATime() throws Exception {
        BroadcastManager manager = BcPanels.manager();
        BlockingQueue<RemoteCP[]> result = new ArrayBlockingQueue<RemoteCP[]>(1);
        // The first search runs in its own thread, since its callback arrives asynchronously.
        Thread first = new Thread(() -> {
            try {
                manager.searchLivePanels("CP-NONE" + BcPanels.ID, result::add);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        first.start();
        // 300 ms gives the first search time to start before the second one is tried.
        Thread.sleep(300);
        try {
            manager.searchLivePanels("CP-NONE" + BcPanels.ID, panels -> { });
            fail("second search accepted");
        } catch (IllegalStateException e) {
            assertEquals("In searching mode...", e.getMessage());
        }
        // No panel listens on the CP-NONE type, so the search ends within 10 s with an empty
        // array.
        RemoteCP[] panels = result.poll(10, TimeUnit.SECONDS);
        assertNotNull(panels);
        assertEquals(0, panels.length);
        first.join();
        // The search ends just after its callback, so this waits for it to end before starting
        // again.
        Thread.sleep(200);
        try {
            // This runs after the first search ended, so the refusal can only be due to the null
            // callback.
            manager.searchLivePanels("CP-NONE" + BcPanels.ID, null);
            fail("null callback accepted");
        } catch (IllegalStateException e) {
            assertEquals("Callback is null", e.getMessage());
        }
    }

    /**
     * Counts entries whose friendly name equals name; name must not be null.
     */
    private static int count(RemoteCP[] panels, String name) {
        int n = 0;
        for (int i = 0; i < panels.length; i++) {
            if (name.equals(panels[i].getFriendlyName())) {
                n++;
            }
        }
        return n;
    }

    private static RemoteCP[] search(BroadcastManager manager, String appType) throws Exception {
        // Capacity one is enough, since one search gives one callback.
        BlockingQueue<RemoteCP[]> result = new ArrayBlockingQueue<RemoteCP[]>(1);
        manager.searchLivePanels(appType, result::add);
        RemoteCP[] panels = result.poll(10, TimeUnit.SECONDS);
        assertNotNull("search did not finish", panels);
        // the search ends just after its callback
        Thread.sleep(200);
        return panels;
    }
}
