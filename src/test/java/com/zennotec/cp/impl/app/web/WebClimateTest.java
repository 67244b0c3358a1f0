/*
 * Each test creates one application, posts one field through its page with store and checks the
 * value stored as a Byte, deleting the application in a finally block since there is no @After.
 * @Before resets the portal configuration through WebPortalTest.
 */
package com.zennotec.cp.impl.app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.alarmclock.impl.AlarmClockTest;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.utils.ConfigDBUtils;

import org.junit.Before;
import org.junit.Test;

/**
 * The pages of the room temperature controller (096) and the alarm control unit (068) over real
 * HTTP.
 */
public class WebClimateTest {

  @Before
  public void defaultPortalConfig() throws Exception {
    new WebPortalTest().defaultPortalConfig();
  }

  /** Opens the page after login and posts its form with the field. */
  private static Browser store(String page, String form, String iId, String field, String value) throws Exception {
    Browser b = new Browser().login("admin", "admin");
    b.get(page + "?iId=" + iId);
    assertEquals(200, b.status);
    assertTrue(b.body, b.body.contains("name=\"" + field + "\""));
    b.post("/wgui/main", "cId", form, "iId", iId, "eId", "200", field, value);
    // The browser is returned still logged in, so a caller can load the page again.
    return b;
  }

  @Test
  public void alarmControlUnitPageStoresTheRingDuration() throws Exception {
    ConfigDBUtils.saveConfig(new String[] {"CP-ALCU_-1"}, AlarmClockTest.node("CP-ALCU"));
    ApplicationManager manager = Panel.service(ApplicationManager.class);
    manager.createApplication("CP-ALCU", -1);
    try {
      Browser b = store("/web/apps/alarmcu", "38099", "-1", "RING_DURATION", "10");
      // The posted "10" is expected to be stored as a Byte.
      assertEquals(Byte.valueOf((byte) 10), manager.getApplication("CP-ALCU", -1).getConfig().getProperty("RING_DURATION"));
      b.get("/web/apps/alarmcu?iId=-1");
      // The page loaded after saving must still render, with a maxlength attribute in it.
      assertTrue(b.body, b.body.contains("maxlength="));
    } finally {
      manager.deleteApplication("CP-ALCU", -1);
    }
  }

  @Test
  public void rtcPageStoresTheBaseSetPoint() throws Exception {
    // a master whose heating and cooling set points are set apart
    ConfigDBUtils.saveConfig(new String[] {"CP-RTC_1"}, AlarmClockTest.node("CP-RTC", "BASE_SETP_MODE", Boolean.FALSE));
    ApplicationManager manager = Panel.service(ApplicationManager.class);
    // Instance 1 here, so the iId passed to store is "1", not "-1".
    manager.createApplication("CP-RTC", 1);
    try {
      store("/web/apps/rtc", "30199", "1", "BASE_SETP_HEAT", "23");
      // The posted "23" is expected back as the Byte 23.
      assertEquals(Byte.valueOf((byte) 23), manager.getApplication("CP-RTC", 1).getConfig().getProperty("BASE_SETP_HEAT"));
    } finally {
      manager.deleteApplication("CP-RTC", 1);
    }
  }
}
