/*
 * Tests the data logger and calendar pages against applications created by DataLoggerTest and
 * CalendarTest. Each test sets type before it creates its application, and @After deletes instance
 * -1 of that type. open resets the portal login, then polls the page until the field shows,
 * because the page only comes after the application's create event. channel1 reads CHANNEL1 from
 * CP-LOG's live configuration for the assertions.
 */
package com.zennotec.cp.impl.app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.impl.app.calendar.CalendarTest;
import com.zennotec.cp.impl.app.datalogger.DataLoggerTest;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;

/**
 * The data logger page /web/apps/log (086, CP-LOG) and the calendar page /web/apps/calendar (072,
 * CP-CAL) through the launcher and real HTTP.
 */
public class WebLogCalendarTest {

  private String type;

  @After
  public void delete() {
    Panel.service(ApplicationManager.class).deleteApplication(type, -1);
  }

  /** Logs in and opens the page once it is there (it comes with the application's create event). */
  private static Browser open(String page, String field) throws Exception {
    new WebPortalTest().defaultPortalConfig();
    Browser b = new Browser().login("admin", "admin");
    // Up to 50 GETs, 100 ms apart, about five seconds in all; b.body keeps the last response,
    // which the assertion on the next lines checks.
    for (int i = 0; i < 50 && !b.get(page + "?iId=-1").body.contains("name=\"" + field + "\""); i++) {
      Thread.sleep(100);
    }
    assertTrue(b.body, b.body.contains("name=\"" + field + "\""));
    return b;
  }

  private static ConfigNode channel1() {
    DefaultCPConfigurable logger = (DefaultCPConfigurable) Panel.service(ApplicationManager.class).getApplication("CP-LOG", -1);
    return logger.getConfig().getChild("CHANNEL1");
  }

  @Test
  public void theLogPageStoresTheChannelName() throws Exception {
    type = "CP-LOG";
    DataLoggerTest.create();
    Browser b = open("/web/apps/log", "CH_NAME");
    b.post("/wgui/main", "cId", "53099", "iId", "-1", "eId", "200", "CH_NAME", "Outside");
    assertEquals("Outside", channel1().getProperty("CH_NAME"));
  }

  @Test
  public void anEmptyChannelNameIsNotStored() throws Exception {
    type = "CP-LOG";
    DataLoggerTest.create();
    Browser b = open("/web/apps/log", "CH_NAME");
    b.post("/wgui/main", "cId", "53099", "iId", "-1", "eId", "200", "CH_NAME", "");
    // An empty CH_NAME is not stored as an empty string; the property stays absent.
    assertNull(channel1().getProperty("CH_NAME"));
  }

  @Test
  public void theCalendarPageStoresTheStartTimeOfADay() throws Exception {
    type = "CP-CAL";
    // Only month and day are set; the year and time of day stay those of the current moment.
    Calendar at = Calendar.getInstance();
    at.set(Calendar.MONTH, Calendar.MARCH);
    at.set(Calendar.DAY_OF_MONTH, 5);
    CalendarTest.create(at);
    Browser b = open("/web/apps/calendar", "SCENE_START_TIME");
    b.post("/wgui/main", "cId", "52005", "iId", "-1", "eId", "300", "inputValue", "s65"); // March 5
    b.post("/wgui/main", "cId", "52099", "iId", "-1", "eId", "200", "SCENE_START_TIME", "07:45");
    DefaultCPConfigurable calendar = (DefaultCPConfigurable) Panel.service(ApplicationManager.class).getApplication("CP-CAL", -1);
    assertEquals("07:45", calendar.getConfig().getChild("SCENES_DAYS").getChild("DAY65").getProperty("SCENE_START_TIME"));
  }
}
