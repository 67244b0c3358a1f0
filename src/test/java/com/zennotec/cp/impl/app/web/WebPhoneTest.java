/*
 * Checks the telephone page. Before each test, PhoneGUITest.phone() provides CP-PHONE,
 * shell-inited is sent, and the test logs in and checks that the page shows SIP_ID alice. Each
 * test then posts one field and reads the phone's configuration. Instance -1 is deleted after each
 * test.
 */
package com.zennotec.cp.impl.app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.impl.gui.phone.PhoneGUITest;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;

import java.util.Dictionary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * The telephone page (090) of CP-PHONE (047): call settings and the SIP account, through the
 * launcher and real HTTP.
 */
public class WebPhoneTest {

  private CPConfigurable phone;
  private Browser b;

  @Before
  public void login() throws Exception {
    phone = (CPConfigurable) PhoneGUITest.phone();
    Panel.service(EventAdmin.class).sendEvent(new Event("com/zennotec/shell/inited", (Dictionary) null));
    b = new Browser().login("admin", "admin");
    String page = b.get("/web/apps/phone?iId=-1").body;
    // The refusal test relies on this alice value being the one that must stay stored.
    assertTrue(page, page.contains("name=\"SIP_ID\" class=\"text\" value=\"alice\""));
  }

  @After
  public void delete() {
    Panel.service(ApplicationManager.class).deleteApplication("CP-PHONE", -1);
  }

  @Test
  public void theEmergencyNumberIsStored() throws Exception {
    b.post("/wgui/main", "cId", "54099", "iId", "-1", "eId", "200", "EMERGENCY_NO", "110");
    assertEquals("110", phone.getConfig().getProperty("EMERGENCY_NO"));
  }

  @Test
  public void aSipIdWithAnAtSignIsRefused() throws Exception {
    b.post("/wgui/main", "cId", "54099", "iId", "-1", "eId", "200", "SIP_ID", "al@ice");
    // A refused value answers with "id.error" in the body and leaves the stored SIP_ID unchanged.
    assertTrue(b.body, b.body.contains("id.error"));
    assertEquals("alice", phone.getConfig().getProperty("SIP_ID"));
  }
}
