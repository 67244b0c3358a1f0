package com.zennotec.cp.app.impl.des;

import static com.zennotec.cp.app.alarmclock.impl.AlarmClockTest.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.des.DESApplication;
import com.zennotec.cp.app.des.DESHistoryEvent;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.ConfigDBUtils;

import org.junit.After;
import org.junit.Test;

/**
 * The door-entry application (032, CP-DES) over the phone application container (137) and the
 * linphone back end (011), with one station on loopback, and the door-entry core (138) that comes
 * up with it.
 */
public class DESApplicationTest {

  /** CP-DES with one IP station (a generic one: no analog gateway) at loopback. */
  public static DESApplication des() throws Exception {
    ConfigNode config = node("CP-DES", "STANDBY", Boolean.TRUE);
    config.addChild(node("DES1", "TYPE", Integer.valueOf(4), "IP", "127.0.0.1"));
    config.getChild("DES1").addChild(node("STATION1"));
    Gui.start();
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
    final DESApplication des = des();
    des.dial(des.getStations()[0]);
    assertTrue("the call is answered", Gui.waitFor(() -> des.getActiveSession() != null && des.getActiveSession().isEstablished()));
    DESHistoryEvent[] history = des.getHistory();
    assertEquals(1, history.length);
    assertEquals(DESHistoryEvent.OUTGOING, history[0].getDirection());

    des.setIncomingCallsBlocked(true);
    assertTrue(des.areIncomingCallsBlocked());
    assertEquals(Boolean.FALSE, ((DESApplicationImpl) des).getConfig().getProperty("STANDBY"));
  }

  @Test
  public void coreCommandsComeUpWithTheApplication() throws Exception {
    System.setProperty("bje.cp.descore.commands", "true");
    des();
    assertTrue(Panel.command("descore list").contains("List of calls"));
  }
}
