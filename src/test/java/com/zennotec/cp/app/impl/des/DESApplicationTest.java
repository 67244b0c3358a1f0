/*
 * des() writes a CP-DES configuration with one door-station entry per Station, brings up the GUI
 * and the station side, and creates the application from that configuration. Each test deletes the
 * instance afterwards. The test dials the first station, waits for the station to log the incoming
 * call and for the session to be established, then checks the history and blocking.
 */
package com.zennotec.cp.app.impl.des;

import static com.zennotec.cp.app.alarmclock.impl.AlarmClockTest.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.des.DESApplication;
import com.zennotec.cp.app.des.DESHistoryEvent;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.impl.sys.linphone.Station;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.ConfigDBUtils;

import org.junit.After;
import org.junit.Test;

/**
 * The door-entry application (032, CP-DES) over the phone application container (137) and the
 * linphone back end (011), with its door stations on loopback, and the door-entry core (138) that
 * comes up with it.
 */
public class DESApplicationTest {

  /** CP-DES with a generic IP system (no analog gateway) for each door station, opening with 19#. */
  public static DESApplication des(Station... doors) throws Exception {
    // STANDBY starts as TRUE; the test later expects blocking incoming calls to turn it to FALSE.
    ConfigNode config = node("CP-DES", "STANDBY", Boolean.TRUE);
    for (int i = 0; i < doors.length; i++) {
      // Entries are named DES1, DES2 and so on in the order of the stations, each with that
      // station's address and port and an empty STATION1 child.
      config.addChild(node("DES" + (i + 1), "TYPE", Integer.valueOf(4), "IP", doors[i].address,
          "PORT", Integer.valueOf(doors[i].port), "OPEN_DOOR_CODE", "19#"));
      config.getChild("DES" + (i + 1)).addChild(node("STATION1"));
    }
    Gui.start();
    Station.panel();
    // Saved before createApplication so the new instance -1 reads these stations.
    ConfigDBUtils.saveConfig(new String[] {"CP-DES_-1"}, config);
    ApplicationManager manager = Panel.service(ApplicationManager.class);
    manager.createApplication("CP-DES", -1);
    return (DESApplication) manager.getApplication("CP-DES", -1);
  }

  @After
  public void delete() {
    Panel.service(ApplicationManager.class).deleteApplication("CP-DES", -1);
  }

  @Test
  public void dialledStationIsCalledAndKeptInTheHistory() throws Exception {
    Station door = new Station("127.0.0.2", "-a");
    final DESApplication des = des(door);
    des.dial(des.getStations()[0]);
    // Blocks until the door station prints this line, so the call has reached it before the
    // session is checked.
    door.await("Receiving new incoming call");
    // Waits up to five seconds for a session that is both present and established.
    assertTrue("the call is answered", Gui.waitFor(() -> des.getActiveSession() != null && des.getActiveSession().isEstablished()));
    DESHistoryEvent[] history = des.getHistory();
    assertEquals(1, history.length);
    assertEquals(DESHistoryEvent.OUTGOING, history[0].getDirection());

    des.setIncomingCallsBlocked(true);
    assertTrue(des.areIncomingCallsBlocked());
    // Blocking incoming calls is kept in the configuration as STANDBY, now FALSE where des() wrote
    // TRUE.
    assertEquals(Boolean.FALSE, ((DESApplicationImpl) des).getConfig().getProperty("STANDBY"));
  }
}
