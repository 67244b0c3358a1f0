package com.zennotec.cp.impl.app.sim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zennotec.cp.app.sim.EventsDB;
import com.zennotec.cp.app.sim.SimEvent;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DPProtocolCommunicator;
import com.zennotec.cp.sys.utils.CurrentTime;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.osgi.framework.ServiceReference;

/**
 * The presence simulation (017, CP-SIM) as the launcher starts it: it records the data points'
 * events and plays them again while the simulation is active.
 */
public class CPSimPresenceTest {

  @Test
  public void recordedEventIsPlayedWithItsValueWhenTheSimulationIsActive() throws Exception {
    DPProtocolCommunicator bus = Panel.service(DPProtocolCommunicator.class);
    ServiceReference[] refs = Panel.context().getServiceReferences(CPConfigurable.class.getName(), "(appType=CP-SIM)");
    assertNotNull("the simulation configuration is registered", refs);
    CPConfigurable sim = (CPConfigurable) Panel.context().getService(refs[0]);
    ConfigNode before = sim.getConfig();
    try {
      sim.setConfig(config(null)); // no ACTIVE: the events are recorded
      bus.sendGroupValueWrite("4/5/6", new byte[] {(byte) 77}, 3, null, null);
      Thread.sleep(1000); // the bus echoes on its own thread
      // the panel's clock goes back a little, so the recorded event is due again in a few seconds
      CurrentTime.getInstance().setCurrentTime(System.currentTimeMillis() - 4000);
      sim.setConfig(config(Boolean.TRUE));
      bus.sendGroupValueWrite("4/5/6", new byte[] {(byte) 12}, 3, null, null);
      for (int i = 0; i < 100 && !Arrays.equals(new byte[] {(byte) 77}, bus.readGroupValue("4/5/6")); i++) {
        Thread.sleep(100);
      }
      assertArrayEquals(new byte[] {(byte) 77}, bus.readGroupValue("4/5/6"));
    } finally {
      CurrentTime.getInstance().setTimeFactor(1);
      sim.setConfig(before);
    }
  }

  @Test
  public void dayListWithANullEntryIsLoadedWhole() throws Exception {
    EventsDB db = new EventsDB(Panel.context()); // the simulation's events DB, through the DB manager
    try {
      db.saveDayOfWeekEvents(Calendar.MONDAY, Arrays.asList(null, new SimEvent(1, new byte[] {(byte) 77}, 1000L),
          new SimEvent(1, new byte[] {(byte) 12}, 2000L)));
      List events = db.loadDayOfWeekEvents(Calendar.MONDAY);
      assertNotNull("the day is stored", events);
      assertEquals(2, events.size());
    } finally {
      db.clearDayEvents(Calendar.MONDAY);
      db.close();
    }
  }

  private static ConfigNode config(Boolean active) {
    ConfigNode root = new ConfigNode();
    root.setName("CP-SIM");
    root.setProperty("TIMEOUT", Integer.valueOf(0));
    if (active != null) {
      root.setProperty("ACTIVE", active);
    }
    root.setProperty("$DP1_DATATYPE", Byte.valueOf((byte) 5)); // unsigned byte
    ConfigNode dps = new ConfigNode();
    dps.setName("DATA_POINTS");
    ConfigNode dp1 = new ConfigNode();
    dp1.setName("DP1");
    dp1.setProperty("$ADDR0", "knx://4/5/6");
    dp1.setProperty("$FLAGS", Integer.valueOf(0x04 | 0x10 | 0x40 | 0x03)); // comm, write, transmit
    dps.addChild(dp1);
    root.addChild(dps);
    return root;
  }
}
