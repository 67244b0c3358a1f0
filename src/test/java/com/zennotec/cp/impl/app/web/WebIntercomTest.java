/*
 * Saves a CP-INTCOM configuration with TIMEOUT 30 to the config database and creates instance -1
 * from it. It then sends shell-inited so the intercom page is served, and checks over HTTP that
 * the page has the TIMEOUT field. Finally it posts 60 and reads the value back from the running
 * application.
 */
package com.zennotec.cp.impl.app.web;

import static com.zennotec.cp.app.alarmclock.impl.AlarmClockTest.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.utils.ConfigDBUtils;

import java.util.Dictionary;

import org.junit.After;
import org.junit.Test;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * The intercom page (083) of CP-INTCOM (042), through the launcher and real HTTP.
 */
public class WebIntercomTest {

  @After
  public void delete() {
    Panel.service(ApplicationManager.class).deleteApplication("CP-INTCOM", -1);
  }

  @Test
  public void theCallTimeoutIsStored() throws Exception {
    Gui.start();
    ConfigDBUtils.saveConfig(new String[] {"CP-INTCOM_-1"}, node("CP-INTCOM", "TIMEOUT", Integer.valueOf(30)));
    ApplicationManager manager = Panel.service(ApplicationManager.class);
    manager.createApplication("CP-INTCOM", -1);
    Panel.service(EventAdmin.class).sendEvent(new Event("com/zennotec/shell/inited", (Dictionary) null));

    Browser b = new Browser().login("admin", "admin");
    String page = b.get("/web/apps/intercom?iId=-1").body;
    assertTrue(page, page.contains("name=\"TIMEOUT\""));

    b.post("/wgui/main", "cId", "57099", "iId", "-1", "eId", "200", "TIMEOUT", "60");
    // The value is read as a Number and compared by intValue, so the check holds whatever numeric
    // type the page stores it as.
    assertEquals(60, ((Number) manager.getApplication("CP-INTCOM", -1).getConfig().getProperty("TIMEOUT")).intValue());
  }
}
