/*
 * start builds a configuration with one timer WP0_T0 at 06:00, a rule that ties that timer's
 * condition to command C0, C0 switching DP0 on, and DP0 at address 1/1/1; it saves it under type_1
 * and has the application manager create instance 1. postStartTime logs in, waits for the page to
 * show the START_TIME field, posts a time and reads back what the timer holds. The tests check
 * that a time is stored zero-padded and that 24:10 leaves 06:00 in place; @After deletes instance
 * 1.
 */
package com.zennotec.cp.impl.app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.alarmclock.impl.AlarmClockTest;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.ConfigDBUtils;

import org.junit.After;
import org.junit.Test;

/**
 * The weekly timer pages /web/apps/wtimer (105, CP-TPRG) and /web/apps/swtimer (101, CP-SIMTPRG)
 * through the launcher and real HTTP: the start time of the first program's first timer.
 */
public class WTimerWebTest {

  /**
   * Set by start and read by stop, so stop deletes the type the test last started.
   */
  private String type;

  /**
   * The application of the type, made by the application manager, with the timer WP0_T0 at 06:00
   * whose rule switches a data point on.
   */
  private ApplicationService start(String type) throws Exception {
    this.type = type;
    // Called inside start because this class has no @Before.
    new WebPortalTest().defaultPortalConfig();
    ConfigNode timers = AlarmClockTest.tree(AlarmClockTest.node("TIMERS"), AlarmClockTest.node("WP0_T0", "$START_TIME", "06:00"));
    ConfigNode rules = AlarmClockTest.tree(AlarmClockTest.node("RULES"),
        AlarmClockTest.node("WP0_T0", "$CONDITION_TYPE_ID", "PERIODICAL_TIMER.WP0_T0", "$COMMAND_TYPE_ID", "DP_COMMAND.C0"));
    ConfigNode commands = AlarmClockTest.tree(AlarmClockTest.node("COMMANDS"),
        AlarmClockTest.tree(AlarmClockTest.node("DP_COMMANDS"), AlarmClockTest.node("C0", "$DP0", Boolean.TRUE)));
    ConfigNode config = AlarmClockTest.tree(AlarmClockTest.node(type), AlarmClockTest.tree(AlarmClockTest.node("CP-AUTOMATION"),
        AlarmClockTest.tree(AlarmClockTest.node("CONDITIONS"), AlarmClockTest.tree(AlarmClockTest.node("PERIODICAL_TIMERS"), timers)),
        rules, commands), AlarmClockTest.tree(AlarmClockTest.node("DATA_POINTS"), AlarmClockTest.node("DP0", "$ADDR0", "1/1/1")));
    ConfigDBUtils.saveConfig(new String[] {type + "_1"}, config);
    ApplicationManager manager = Panel.service(ApplicationManager.class);
    manager.createApplication(type, 1);
    return manager.getApplication(type, 1);
  }

  @After
  public void stop() {
    Panel.service(ApplicationManager.class).deleteApplication(type, 1);
  }

  private static Object startTime(ApplicationService app, String type) {
    // The path must follow the tree built in start, from the type node down to WP0_T0.
    return app.getConfig(new String[] {type, "CP-AUTOMATION", "CONDITIONS", "PERIODICAL_TIMERS", "TIMERS", "WP0_T0"})
        .getProperty("$START_TIME");
  }

  /** Posts a start time to the page's form and gives what the application then holds. */
  private static Object postStartTime(ApplicationService app, String type, String page, String form, String time)
      throws Exception {
    Browser b = new Browser().login("admin", "admin");
    // the page comes with the application's create event
    for (int i = 0; i < 50 && !b.get(page + "?iId=1").body.contains("name=\"START_TIME\""); i++) {
      Thread.sleep(100);
    }
    assertEquals(b.body, 200, b.status);
    assertTrue(b.body, b.body.contains("name=\"START_TIME\""));
    b.post("/wgui/main", "cId", form, "iId", "1", "eId", "200", "START_TIME", time);
    return startTime(app, type);
  }

  @Test
  public void weeklyTimerPageStoresTheStartTime() throws Exception {
    ApplicationService app = start("CP-TPRG");
    // "7:30" is posted and "07:30" is expected back, so the hour is padded to two digits.
    assertEquals("07:30", postStartTime(app, "CP-TPRG", "/web/apps/wtimer", "17099", "7:30"));
  }

  @Test
  public void simpleWeeklyTimerPageStoresTheStartTime() throws Exception {
    ApplicationService app = start("CP-SIMTPRG");
    // Both page types share the field name and the post target; only the form number differs.
    assertEquals("08:15", postStartTime(app, "CP-SIMTPRG", "/web/apps/swtimer", "66099", "08:15"));
  }

  @Test
  public void startTimeOutOfRangeIsRefused() throws Exception {
    ApplicationService app = start("CP-TPRG");
    // 24:10 is no time of day, so the 06:00 from start must remain.
    assertEquals("06:00", postStartTime(app, "CP-TPRG", "/web/apps/wtimer", "17099", "24:10"));
  }
}
