package com.zennotec.cp.impl.app.calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zennotec.cp.app.alarmclock.impl.AlarmClockTest;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.calendar.CalendarApplication;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.impl.gui.alarmclock.AlarmClockGUITest;
import com.zennotec.cp.impl.gui.calendar.view.KAnnualView;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DPProtocolCommunicator;
import com.zennotec.cp.sys.utils.ConfigDBUtils;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.util.Calendar;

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
    Panel.service(ApplicationManager.class).deleteApplication("CP-CAL", -1);
    if (eib != null) {
      eib.setConfig(functions);
    }
  }

  /**
   * CP-CAL with the scene of the day of the given time, at that time, switching group address
   * 1/4/1 on.
   */
  public static CalendarApplication create(Calendar at) throws Exception {
    int day = CalendarDayImpl.getDayInYear(at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
    ConfigNode config = AlarmClockTest.node("CP-CAL", "$DP1_DATATYPE", Byte.valueOf((byte) 1));
    ConfigNode days = AlarmClockTest.node("SCENES_DAYS");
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
    ConfigDBUtils.saveConfig(new String[] {"CP-CAL_-1"}, config);
    ApplicationManager manager = Panel.service(ApplicationManager.class);
    manager.createApplication("CP-CAL", -1);
    return (CalendarApplication) manager.getApplication("CP-CAL", -1);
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
    at.add(Calendar.MINUTE, 1);
    int day = CalendarDayImpl.getDayInYear(at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
    CalendarApplication calendar = create(at);
    assertEquals(day, calendar.getSceneDays()[0].getDayInYear());

    DPProtocolCommunicator bus = Panel.service(DPProtocolCommunicator.class);
    for (int i = 0; i < 750 && bus.readGroupValue("1/4/1") == null; i++) {
      Thread.sleep(100); // up to the next minute
    }
    assertArrayEquals(new byte[] {1}, bus.readGroupValue("1/4/1"));
    String date = at.get(Calendar.DAY_OF_MONTH) + "-" + (at.get(Calendar.MONTH) + 1) + "-" + at.get(Calendar.YEAR);
    assertEquals(date, calendar.getSceneDays()[0].getExecutionDate());
    DBManager dbs = Panel.service(DBManager.class);
    DB db = dbs.getCustomDB("bje_calendar");
    try {
      assertEquals(date, db.getValue(new String[] {"Calendar", "" + day}));
    } finally {
      dbs.ungetCustomDB(db);
    }
  }

  @Test
  public void theAnnualViewMarksTheSceneDays() throws Exception {
    Calendar at = Calendar.getInstance();
    at.set(Calendar.MONTH, Calendar.MARCH);
    at.set(Calendar.DAY_OF_MONTH, 5);
    CalendarApplication calendar = create(at);
    for (KAnnualView month : AlarmClockGUITest.find(AlarmClockGUITest.screen((ApplicationService) calendar), KAnnualView.class)) {
      if (month.getMonth() == KAnnualView.MARCH) {
        assertArrayEquals(new int[] {4}, month.getMarkedDays()); // the 5th
        return;
      }
    }
    throw new AssertionError("no March in the annual view");
  }
}
