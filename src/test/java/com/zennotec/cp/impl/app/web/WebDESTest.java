/*
 * Takes the CP-DES application from DESApplicationTest.des(), sends the inited event, logs in,
 * checks that the page has RINGTONE_VOLUME, posts 40 and reads the value back through Number;
 * @After deletes CP-DES instance -1.
 */
package com.zennotec.cp.impl.app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.impl.des.DESApplicationTest;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;

import java.util.Dictionary;

import org.junit.After;
import org.junit.Test;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * The door-entry page (076) of CP-DES (032), through the launcher and real HTTP.
 */
public class WebDESTest {

  @After
  public void delete() {
    Panel.service(ApplicationManager.class).deleteApplication("CP-DES", -1);
  }

  @Test
  public void theRingtoneVolumeIsStored() throws Exception {
    CPConfigurable des = (CPConfigurable) DESApplicationTest.des();
    // sendEvent returns after the handlers have run, so the page request below follows them.
    Panel.service(EventAdmin.class).sendEvent(new Event("com/zennotec/shell/inited", (Dictionary) null));

    Browser b = new Browser().login("admin", "admin");
    String page = b.get("/web/apps/des?iId=-1").body;
    assertTrue(page, page.contains("name=\"RINGTONE_VOLUME\""));

    b.post("/wgui/main", "cId", "65099", "iId", "-1", "eId", "200", "RINGTONE_VOLUME", "40");
    // Read through Number, so the check holds whatever numeric type the volume is stored as.
    assertEquals(40, ((Number) des.getConfig().getProperty("RINGTONE_VOLUME")).intValue());
  }
}
