package com.zennotec.cp.impl.app.calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.alarmclock.impl.AlarmClockTest;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.calendar.CalendarApplication;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.app.gui.additional.KMonthView;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.KShell;
import com.zennotec.cp.impl.gui.alarmclock.AlarmClockGUITest;
import com.zennotec.cp.impl.gui.calendar.CalendarApplicationGUI;
import com.zennotec.cp.impl.gui.calendar.view.CalendarMonthPanel;
import com.zennotec.cp.impl.gui.calendar.view.KAnnualView;
import com.zennotec.cp.impl.gui.calendar.view.LabeledSpinButton;
import com.zennotec.cp.impl.gui.settings.SettingsGUITest;
import com.zennotec.cp.impl.gui.shell.ShellGUITest;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DPProtocolCommunicator;
import com.zennotec.cp.sys.utils.ConfigDBUtils;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.ServiceReference;

/**
 * The scene calendar (CP-CAL, 019) as the launcher starts it, with its screen (108): a scene
 * assigned to a day runs on that day at its time.
 */
public class CalendarTest {

  private CPConfigurable eib;
  private ConfigNode functions;

  @After
  public void delete() {
    // Tests create either instance -1 or instance 1, so both are deleted.
    Panel.service(ApplicationManager.class).deleteApplication("CP-CAL", -1);
    Panel.service(ApplicationManager.class).deleteApplication("CP-CAL", 1);
    AlarmClockGUITest.unshow();
    // The project functions are restored only if a test replaced them.
    if (eib != null) {
      eib.setConfig(functions);
    }
  }

  /**
   * CP-CAL with the scene of the day of the given time, at that time, switching group address
   * 1/4/1 on.
   */
  public static CalendarApplication create(Calendar at) throws Exception {
    // The same day number names DAYn and SEQUENCEn, which ties the day's scene to its sequence.
    int day = CalendarDayImpl.getDayInYear(at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
    ConfigNode config = AlarmClockTest.node("CP-CAL", "$DP1_DATATYPE", Byte.valueOf((byte) 1));
    ConfigNode days = AlarmClockTest.node("SCENES_DAYS");
    // The time is written as H:M without padding, for example 9:5.
    days.addChild(AlarmClockTest.node("DAY" + day, "SCENE_START_TIME", at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE)));
    config.addChild(days);
    ConfigNode automation = AlarmClockTest.node("CP-AUTOMATION");
    ConfigNode sequences = AlarmClockTest.node("SEQUENCES");
    sequences.addChild(AlarmClockTest.node("SEQUENCE" + day, "$DELAY0", Long.valueOf(0), "$STEP0", "DP_COMMAND.on"));
    automation.addChild(sequences);
    ConfigNode commands = AlarmClockTest.node("COMMANDS");
    ConfigNode dpCommands = AlarmClockTest.node("DP_COMMANDS");
    dpCommands.addChild(AlarmClockTest.node("on", "$DP1", Boolean.TRUE));
    commands.addChild(dpCommands);
    automation.addChild(commands);
    config.addChild(automation);
    ConfigNode dps = AlarmClockTest.node("DATA_POINTS");
    dps.addChild(AlarmClockTest.node("DP1", "$ADDR0", "knx://1/4/1", "$FLAGS", Integer.valueOf(0x04 | 0x10 | 0x40 | 0x03)));
    config.addChild(dps);
    Gui.start();
    // The configuration is saved under CP-CAL_-1 before instance -1 is created, so it starts with
    // it.
    ConfigDBUtils.saveConfig(new String[] {"CP-CAL_-1"}, config);
    ApplicationManager manager = Panel.service(ApplicationManager.class);
    manager.createApplication("CP-CAL", -1);
    return (CalendarApplication) manager.getApplication("CP-CAL", -1);
  }

  @Test
  public void aSecondCalendarIsNotCreated() throws Exception {
    create(Calendar.getInstance());
    // -1 here means the manager refused a second CP-CAL while one exists.
    assertEquals(-1, Panel.service(ApplicationManager.class).createApplication("CP-CAL", 1));
  }

  @Test
  public void theSceneOfTheDayRunsAtItsTimeAndIsStored() throws Exception {
    // the project's function 1/4/1 switches (1 bit)
    ServiceReference[] refs = Panel.context().getServiceReferences(CPConfigurable.class.getName(), "(appType=CP-EIB)");
    eib = (CPConfigurable) Panel.context().getService(refs[0]);
    functions = eib.getConfig();
    ConfigNode project = AlarmClockTest.node("CP-EIB");
    project.addChild(AlarmClockTest.node("1/4/1", "$TYPE", "UINT1", "$FUNCTION", "1.001", "$NAME", "Hall light"));
    eib.setConfig(project);
    Calendar at = Calendar.getInstance(); // in the panel's time zone
    // The time is one minute ahead, so the scene runs within the wait below. day is taken from at,
    // so crossing midnight still names the right day.
    at.add(Calendar.MINUTE, 1);
    int day = CalendarDayImpl.getDayInYear(at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
    CalendarApplication calendar = create(at);
    assertEquals(day, calendar.getSceneDays()[0].getDayInYear());

    DPProtocolCommunicator bus = Panel.service(DPProtocolCommunicator.class);
    // This waits up to 750 × 100 ms = 75 s, which covers the minute plus slack.
    for (int i = 0; i < 750 && bus.readGroupValue("1/4/1") == null; i++) {
      Thread.sleep(100); // up to the next minute
    }
    assertArrayEquals(new byte[] {1}, bus.readGroupValue("1/4/1"));
    // The date is formatted d-M-yyyy without padding. Calendar.MONTH is zero-based, so 1 is added.
    String date = at.get(Calendar.DAY_OF_MONTH) + "-" + (at.get(Calendar.MONTH) + 1) + "-" + at.get(Calendar.YEAR);
    assertEquals(date, calendar.getSceneDays()[0].getExecutionDate());
    DBManager dbs = Panel.service(DBManager.class);
    DB db = dbs.getCustomDB("bje_calendar");
    try {
      assertEquals(date, db.getValue(new String[] {"Calendar", "" + day}));
    } finally {
      // The custom DB is released even when the assertion fails.
      dbs.ungetCustomDB(db);
    }
  }

  /** The month panel of the shown calendar screen, at today, whose scene's time spin it returns. */
  static LabeledSpinButton today(ApplicationGUI gui) throws Exception {
    Calendar today = Calendar.getInstance();
    month(gui, today.get(Calendar.MONTH));
    KMonthView month = Gui.call(() -> AlarmClockGUITest.find(gui.getUI(), KMonthView.class).get(0));
    // the previous and next month's buttons, then the days
    SettingsGUITest.tap(Gui.call(() -> AlarmClockGUITest.find(month, KPushButton.class).get(today.get(Calendar.DAY_OF_MONTH) + 1)));
    return Gui.call(() -> AlarmClockGUITest.find(gui.getUI(), LabeledSpinButton.class).get(0));
  }

  /** The month's tile on the year overview of the shown calendar screen, tapped. */
  static void month(ApplicationGUI gui, int month) throws Exception {
    SettingsGUITest.tap(Gui.call(() -> AlarmClockGUITest.find(gui.getUI(), KAnnualView.class).stream()
        .filter(m -> m.getMonth() == month).findFirst().get()));
  }

  /** The month panel's back button, the last of its buttons, tapped. */
  static void back(ApplicationGUI gui) throws Exception {
    List<KPushButton> buttons = Gui.call(() -> AlarmClockGUITest.find(AlarmClockGUITest.find(gui.getUI(),
        CalendarMonthPanel.class).get(0), KPushButton.class));
    SettingsGUITest.tap(buttons.get(buttons.size() - 1));
  }

  /** Waits until the shell shows another calendar screen in place of the given one. */
  static boolean replaced(ApplicationGUI gui) throws InterruptedException {
    KShell shell = Panel.service(KShell.class);
    // This is true once the active screen is a calendar screen other than gui.
    return Gui.waitFor(() -> shell.getActiveApplicationGUI() != gui
        && shell.getActiveApplicationGUI() instanceof CalendarApplicationGUI);
  }

  /**
   * On the screen the shell shows for CP-CAL made with bje create, today's scene: its hour one up
   * by taps and the screen kept, saved after the delay; then its minute one up and at once the
   * next month; then its minute one up and at once back and the next month from the year overview.
   * Each time the time is stored for today, the screen is rebuilt and no tap fails. Back and the
   * next month with nothing pending: the time of its day, which has no scene, is disabled.
   */
  @Test(timeout = 60000)
  public void timesSetByTapsAreStoredAndTheScreenComesBack() throws Exception {
    Calendar at = Calendar.getInstance();
    int day = CalendarDayImpl.getDayInYear(at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
    File file = new File(Panel.context().getProperty("cp.run.dir"), "cal.xml");
    // The scene starts at 08:00, so one hour up is stored as 9:0. Each later minute up gives 9:1,
    // then 9:2.
    Files.write(file.toPath(), ("<config name='CP-CAL'><config name='SCENES_DAYS'><config name='DAY" + day + "'>"
        + "<property key='SCENE_START_TIME' value='08:00' type='string'/>"
        + "<property key='SCENE_ACTIVE' value='true' type='boolean'/></config></config><config name='CP-AUTOMATION'>"
        + "<config name='SEQUENCES'><config name='SEQUENCE" + day + "'/></config></config></config>").getBytes());
    Panel.command("bje create CP-CAL 1 -f " + file);
    final KShell shell = Panel.service(KShell.class);
    CPConfigurable calendar = (CPConfigurable) Panel.service(ApplicationManager.class).getApplication("CP-CAL", 1);
    String[] path = {"CP-CAL", "SCENES_DAYS", "DAY" + day};
    ApplicationGUI gui = ShellGUITest.screen("CP-CAL", 1, CalendarApplicationGUI.class);
    PrintStream err = System.err;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // System.err is captured for the whole sequence, so the final check can see any exception
    // logged by the screen.
    System.setErr(new PrintStream(log, true));
    try {
      AlarmClockGUITest.up(today(gui), "08");
      Thread.sleep(5000); // CalendarMonthPanel.UPDATE_TIME after the last tap
      assertTrue("the screen is rebuilt", replaced(gui));
      assertEquals("9:0", calendar.getConfig(path).getProperty("SCENE_START_TIME"));

      ApplicationGUI rebuilt = shell.getActiveApplicationGUI();
      AlarmClockGUITest.up(today(rebuilt), "00");
      SettingsGUITest.tap(Gui.call(() -> AlarmClockGUITest.find(AlarmClockGUITest.find(rebuilt.getUI(),
          KMonthView.class).get(0), KPushButton.class).get(1))); // the next month
      assertTrue("the screen is rebuilt", replaced(rebuilt));
      assertEquals("9:1", calendar.getConfig(path).getProperty("SCENE_START_TIME"));

      // The month wraps from December to January: (11 + 1) % 12 = 0.
      int next = (at.get(Calendar.MONTH) + 1) % 12;
      ApplicationGUI third = shell.getActiveApplicationGUI();
      AlarmClockGUITest.up(today(third), "01");
      back(third);
      month(third, next);
      assertTrue("the screen is rebuilt", replaced(third));
      assertEquals("9:2", calendar.getConfig(path).getProperty("SCENE_START_TIME"));

      ApplicationGUI fourth = shell.getActiveApplicationGUI();
      LabeledSpinButton time = today(fourth);
      assertTrue(Gui.call(() -> time.isEnabled()));
      back(fourth);
      month(fourth, next);
      assertFalse("the day of the next month has no scene", Gui.call(() -> time.isEnabled()));
      // The extra second lets late log output reach the captured stream before System.err is
      // restored.
      Thread.sleep(1000);
    } finally {
      System.setErr(err);
    }
    assertFalse(log.toString(), log.toString().contains("Exception"));
    // The shell goes back to its welcome screen and the scene file is removed, so later tests
    // start clean.
    ShellGUITest.welcomeScreen();
    file.delete();
  }

  @Test
  public void theAnnualViewMarksTheSceneDays() throws Exception {
    Calendar at = Calendar.getInstance();
    at.set(Calendar.MONTH, Calendar.MARCH);
    at.set(Calendar.DAY_OF_MONTH, 5);
    CalendarApplication calendar = create(at);
    for (KAnnualView month : AlarmClockGUITest.find(AlarmClockGUITest.screen((ApplicationService) calendar), KAnnualView.class)) {
      if (month.getMonth() == KAnnualView.MARCH) {
        // Marked days are zero-based, so the 5th is 4.
        assertArrayEquals(new int[] {4}, month.getMarkedDays()); // the 5th
        return;
      }
    }
    // This is reached only when the annual view has no March tile.
    throw new AssertionError("no March in the annual view");
  }
}
