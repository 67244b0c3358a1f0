package com.zennotec.cp.app.babyminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zennotec.cp.impl.sys.bc.BcPanels;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.bc.RemoteCP;

import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * The baby minder (026, CP-BABY): a server and a client on the panel broadcast over loopback.
 */
public class BabyMinderTest {

  @Test
  public void aLoudSoundAtTheServerAlarmsTheSubscribedClient() throws Exception {
    BcPanels.manager();
    BabyMinderManager manager = new BabyMinderManager();
    BabyMinderCommunicator minder = manager.activate(Panel.context());
    try {
      final BlockingQueue<RemoteCP> alarms = new LinkedBlockingQueue<RemoteCP>();
      minder.getClient().addListener(new BabyMinderClientListener() {
        public void panelTriggered(RemoteCP panel) {
          alarms.add(panel);
        }
        public void remoteMicLevelChanged(RemoteCP panel, int level, boolean muted) {
        }
        public void unsubscribed(RemoteCP panel) {
        }
      });
      minder.getServer().subscribe(BcPanels.PANEL_NAME);
      for (int i = 0; i < 60 && minder.getClient().getSubscribedPanels().length == 0; i++) {
        Thread.sleep(50); // the broadcast comes back on its own thread
      }
      assertEquals(1, minder.getClient().getSubscribedPanels().length);

      minder.getServer().startMonitoring();
      Hashtable<String, Object> peak = new Hashtable<String, Object>();
      peak.put("level", Integer.valueOf(80));
      Panel.service(EventAdmin.class).sendEvent(new Event("com/zennotec/sound/peak", peak));
      assertNotNull("the client heard the alarm", alarms.poll(3, TimeUnit.SECONDS));
    } finally {
      manager.deactivate();
    }
  }
}
