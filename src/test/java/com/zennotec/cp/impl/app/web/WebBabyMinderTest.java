/*
 * Saves a CP-BABY configuration with MIC_LEVEL 40, creates instance -1, sends the shell's inited
 * event, logs in, checks that the page has the MIC_LEVEL field, posts 60 and reads the number
 * back; @After deletes the instance.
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
 * The baby minder page (069) of CP-BABY (026), through the launcher and real HTTP.
 */
public class WebBabyMinderTest {

  @After
  public void delete() {
    Panel.service(ApplicationManager.class).deleteApplication("CP-BABY", -1);
  }

  @Test
  public void theMicrophoneLevelIsStored() throws Exception {
    Gui.start();
    // Stored as a Byte, so the read back below goes through Number.
    ConfigDBUtils.saveConfig(new String[] {"CP-BABY_-1"}, node("CP-BABY", "MIC_LEVEL", Byte.valueOf((byte) 40)));
    ApplicationManager manager = Panel.service(ApplicationManager.class);
    manager.createApplication("CP-BABY", -1);
    // EventAdmin.sendEvent returns only after the handlers have run, so the page request below
    // comes after they have handled the event.
    Panel.service(EventAdmin.class).sendEvent(new Event("com/zennotec/shell/inited", (Dictionary) null));

    Browser b = new Browser().login("admin", "admin");
    String page = b.get("/web/apps/babyminder?iId=-1").body;
    assertTrue(page, page.contains("name=\"MIC_LEVEL\""));

    b.post("/wgui/main", "cId", "58099", "iId", "-1", "eId", "200", "MIC_LEVEL", "60");
    assertEquals(60, ((Number) manager.getApplication("CP-BABY", -1).getConfig().getProperty("MIC_LEVEL")).intValue());
  }
}
