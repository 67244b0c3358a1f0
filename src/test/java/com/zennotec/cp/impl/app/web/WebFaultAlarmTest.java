/*
 * Checks that the message centre page shows a channel's stored mail address and stores a new one.
 * The test seeds CP-MSGCNTR's configuration in the config database, creates instance -1 and sends
 * the shell-inited event so the page exists. It then logs in over HTTP, checks the page, posts a
 * new address with mail enabled and reads the running application's configuration. The @After
 * method deletes the instance so each run creates it again from the seeded data.
 */
package com.zennotec.cp.impl.app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.alarmclock.impl.AlarmClockTest;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.ConfigDBUtils;

import java.util.Dictionary;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * The message centre page (079) of CP-MSGCNTR, through the launcher and real HTTP.
 */
public class WebFaultAlarmTest {

  @After
  public void delete() {
    // Runs after each test, so instance -1 of CP-MSGCNTR does not carry over into another test.
    Panel.service(ApplicationManager.class).deleteApplication("CP-MSGCNTR", -1);
  }

  @Test
  public void channelMailAddressIsStoredInItsConfiguration() throws Exception {
    Panel.context();
    ServiceReference[] refs = Panel.context().getServiceReferences(CPConfigurable.class.getName(), "(appType=CP-WEBPORTAL)");
    ((CPConfigurable) Panel.context().getService(refs[0])).setConfig(null);
    ConfigNode config = AlarmClockTest.node("CP-MSGCNTR", "CHANNELS", new Integer(1));
    config.addChild(AlarmClockTest.node("CHANNEL0", "MSG_TYPE", new Byte((byte) 2), "EMAIL_ADDR", "old@home.net"));
    ConfigNode sequences = AlarmClockTest.node("SEQUENCES");
    sequences.addChild(AlarmClockTest.node("SEQUENCE0"));
    ConfigNode automation = AlarmClockTest.node("CP-AUTOMATION");
    automation.addChild(sequences);
    config.addChild(automation);
    ConfigDBUtils.saveConfig(new String[] {"CP-MSGCNTR_-1"}, config);
    Panel.service(ApplicationManager.class).createApplication("CP-MSGCNTR", -1);
    // EventAdmin.sendEvent delivers the event synchronously, so its handlers have run before the
    // GET below.
    Panel.service(EventAdmin.class).sendEvent(new Event("com/zennotec/shell/inited", (Dictionary) null));

    Browser b = new Browser().login("admin", "admin");
    String page = b.get("/web/apps/faultalarm?iId=-1").body;
    assertTrue(page, page.contains("value=\"old@home.net\""));

    // LIST 0 goes with CHANNEL0, the child the assertions read back.
    b.post("/wgui/main", "cId", "40099", "iId", "-1", "eId", "200", "LIST", "0", "EMAIL_ENABLE", "true",
        "EMAIL_ADDR", "service@home.net");
    ConfigNode channel = Panel.service(ApplicationManager.class).getApplication("CP-MSGCNTR", -1).getConfig()
        .getChild("CHANNEL0");
    assertEquals("service@home.net", channel.getProperty("EMAIL_ADDR"));
    // EMAIL_ENABLE is posted as the text "true" and must come back as a Boolean, not a String.
    assertEquals(Boolean.TRUE, channel.getProperty("EMAIL_ENABLE"));
  }
}
