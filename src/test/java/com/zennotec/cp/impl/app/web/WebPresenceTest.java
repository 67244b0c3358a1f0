/*
 * Checks three settings pages. Each test posts one field through store and reads the value from
 * the application's configuration. CP-SIM and CP-SCR are existing services, so their
 * configurations are saved beforehand and restored in finally. CP-CONTROL instance 1 is created by
 * its test and deleted in finally. The portal login is reset before each test.
 */
package com.zennotec.cp.impl.app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.alarmclock.impl.AlarmClockTest;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.ConfigDBUtils;

import java.util.Dictionary;

import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * The pages of the presence simulation (099), the IR remote control (085) and the screen saver
 * (098) over real HTTP.
 */
public class WebPresenceTest {

  /**
   * Runs before each test so that the admin/admin login in store applies.
   */
  @Before
  public void defaultPortalConfig() throws Exception {
    new WebPortalTest().defaultPortalConfig();
  }

  /** Opens the page after login and posts its form with the field. */
  private static Browser store(String page, String form, String iId, String field, String value) throws Exception {
    Browser b = new Browser().login("admin", "admin");
    // The GET must answer 200 and show the field before the post, so a failure points at the
    // missing page rather than at the stored value.
    b.get(page + "?iId=" + iId);
    assertEquals(200, b.status);
    assertTrue(b.body, b.body.contains("name=\"" + field + "\""));
    b.post("/wgui/main", "cId", form, "iId", iId, "eId", "200", field, value);
    return b;
  }

  @Test
  public void simulationPageStoresTheTimeout() throws Exception {
    ServiceReference[] refs = Panel.context().getServiceReferences(CPConfigurable.class.getName(), "(appType=CP-SIM)");
    CPConfigurable sim = (CPConfigurable) Panel.context().getService(refs[0]);
    // The shared CP-SIM configuration is kept here and set back in finally, even when an assertion
    // fails.
    ConfigNode before = sim.getConfig();
    try {
      ConfigNode config = AlarmClockTest.node("CP-SIM", "TIMEOUT", Integer.valueOf(2));
      config.addChild(AlarmClockTest.node("DATA_POINTS"));
      sim.setConfig(config);
      // the page is there once the simulation has a configuration when the shell is ready
      Panel.service(EventAdmin.class).sendEvent(new Event("com/zennotec/shell/inited", (Dictionary) null));
      store("/web/apps/sim", "11399", "-1", "TIMEOUT", "30");
      assertEquals(Integer.valueOf(30), sim.getConfig().getProperty("TIMEOUT"));
    } finally {
      sim.setConfig(before);
    }
  }

  @Test
  public void remoteControlPageStoresTheUserLevel() throws Exception {
    // The configuration is saved under "CP-CONTROL_1" before instance 1 is created from it.
    ConfigDBUtils.saveConfig(new String[] {"CP-CONTROL_1"}, AlarmClockTest.node("CP-CONTROL"));
    ApplicationManager manager = Panel.service(ApplicationManager.class);
    manager.createApplication("CP-CONTROL", 1);
    try {
      store("/web/apps/irda", "12599", "1", "USER_LEVEL", "1");
      // The posted "1" must be stored as a Byte.
      assertEquals(Byte.valueOf((byte) 1), manager.getApplication("CP-CONTROL", 1).getConfig().getProperty("USER_LEVEL"));
    } finally {
      manager.deleteApplication("CP-CONTROL", 1);
    }
  }

  @Test
  public void screenSaverPageStoresTheIntervalAndRefusesOneOutOfRange() throws Exception {
    ApplicationService saver = Panel.service(ApplicationManager.class).getApplication("CP-SCR", -1);
    ConfigNode before = saver.getConfig();
    try {
      store("/web/settings/screensaver", "12399", "-1", "DIA_INTERVAL", "30");
      assertEquals(Byte.valueOf((byte) 30), saver.getConfig().getProperty("DIA_INTERVAL"));

      Browser b = store("/web/settings/screensaver", "12399", "-1", "DIA_INTERVAL", "121");
      assertEquals(Byte.valueOf((byte) 30), saver.getConfig().getProperty("DIA_INTERVAL"));
      // the page shows the refused field focused
      b.get("/web/settings/screensaver?iId=-1");
      assertTrue(b.body, b.body.contains("name=\"DIA_INTERVAL\" class=\"text\" title=\"[5..120]\" autofocus"));
    } finally {
      // Restores the screen saver's configuration from before the test, including when an
      // assertion fails.
      saver.setConfig(before);
    }
  }
}
