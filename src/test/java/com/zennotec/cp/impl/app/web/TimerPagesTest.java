/*
 * Each test saves a configuration under the key type_1, has the application manager create
 * instance 1, logs in to the web portal, opens the application's page, posts its form and then
 * reads the value back from the application's configuration. @Before resets the portal
 * configuration through WebPortalTest, and @After deletes instance 1 of the type set by the last
 * create, so every test has to call create first.
 */
package com.zennotec.cp.impl.app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zennotec.cp.app.alarmclock.impl.AlarmClockTest.node;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.ConfigDBUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The web pages of the alarm clock (067), the short timer (100) and the scenes (097) over real
 * HTTP, for the applications the application manager created.
 */
public class TimerPagesTest {

  /**
   * Set by create and read by delete; if a test fails before create, delete gets null.
   */
  private String type;

  /** Creates application 1 of the type from the configuration, as the application manager does. */
  private ApplicationService create(ConfigNode config) throws Exception {
    Panel.context();
    type = config.getName();
    ConfigDBUtils.saveConfig(new String[] {type + "_1"}, config);
    ApplicationManager manager = Panel.service(ApplicationManager.class);
    manager.createApplication(type, 1);
    return manager.getApplication(type, 1);
  }

  @Before
  public void defaultPortalConfig() throws Exception {
    // Runs before each test, so every test starts from the same portal configuration.
    new WebPortalTest().defaultPortalConfig();
  }

  @After
  public void delete() {
    Panel.service(ApplicationManager.class).deleteApplication(type, 1);
  }

  /** The page answers with the field after login; posting its form stores the value. */
  private void store(String page, String form, String field, String value) throws Exception {
    Browser b = new Browser().login("admin", "admin");
    b.get(page + "?iId=1");
    // Status and field are checked before posting, so a page without the field fails here rather
    // than as a wrong stored value.
    assertEquals(200, b.status);
    assertTrue(b.body, b.body.contains("name=\"" + field + "\""));
    // What the post answers is not checked; the tests read the stored configuration instead.
    b.post("/wgui/main", "cId", form, "iId", "1", "eId", "200", field, value);
  }

  private ApplicationService alarm() throws Exception {
    ConfigNode timers = node("TIMERS");
    for (String day : new String[] {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"}) {
      // All seven days are enabled at 06:00.
      timers.addChild(node(day, "$START_TIME", "06:00", "$ENABLED", Boolean.TRUE));
    }
    ConfigNode conditions = node("CONDITIONS");
    conditions.addChild(node("PERIODICAL_TIMERS"));
    // The tree built here is CP-ALARM, then CP-AUTOMATION, CONDITIONS, PERIODICAL_TIMERS, TIMERS
    // and one node per day.
    conditions.getChild("PERIODICAL_TIMERS").addChild(timers);
    ConfigNode automation = node("CP-AUTOMATION");
    automation.addChild(conditions);
    // The timeout starts at 90, so a refused value shows up as that 90 left unchanged.
    ConfigNode config = node("CP-ALARM", "ALARM_TIMEOUT", Integer.valueOf(90));
    config.addChild(automation);
    return create(config);
  }

  @Test
  public void alarmPageStoresTheAlarmTimeout() throws Exception {
    ApplicationService app = alarm();
    store("/web/apps/alarm", "36099", "ALARM_TIMEOUT", "120");
    assertEquals(Integer.valueOf(120), app.getConfig().getProperty("ALARM_TIMEOUT"));
  }

  @Test
  public void alarmTimeoutOutOfRangeIsRefused() throws Exception {
    ApplicationService app = alarm();
    store("/web/apps/alarm", "36099", "ALARM_TIMEOUT", "301");
    // 301 leaves the 90 set in alarm().
    assertEquals("a timeout past 300 s is not stored", Integer.valueOf(90), app.getConfig().getProperty("ALARM_TIMEOUT"));
  }

  @Test
  public void shortTimerPageStoresTheRingDuration() throws Exception {
    ConfigNode config = node("CP-SRTTMR");
    config.addChild(node("TIMER1", "DEFAULT_TIME", Integer.valueOf(60)));
    ApplicationService app = create(config);
    store("/web/apps/stimer", "50099", "RING_DURATION", "30");
    // The value is expected at the top of CP-SRTTMR's configuration, not under TIMER1.
    assertEquals(Integer.valueOf(30), app.getConfig().getProperty("RING_DURATION"));
  }

  @Test
  public void scenesPageStoresTheUserLevel() throws Exception {
    ApplicationService app = create(node("CP-SCN"));
    store("/web/apps/scenes", "12299", "USER_LEVEL", "2");
    // String.valueOf lets the check hold whether the value is kept as a string or as a number.
    assertEquals("2", String.valueOf(app.getConfig().getProperty("USER_LEVEL")));
  }
}
