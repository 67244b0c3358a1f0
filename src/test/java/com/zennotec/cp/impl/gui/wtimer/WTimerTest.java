/*
 * Starts a weekly timer application through the ApplicationManager with a configuration built in
 * memory, then checks that its programs switch data points on time, that validity days survive a
 * reload, and that its GUI lists the programs. Each test calls start(), which puts a small bus
 * project on the CP-EIB configurable and keeps the previous one. The @After method deletes the
 * application and restores that project, using the eib field that start() sets. Switching is
 * observed by polling group values on the data-point bus.
 */
package com.zennotec.cp.impl.gui.wtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.alarmclock.impl.AlarmClockTest;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.app.guimodel.ApplicationGUIFactory;
import com.zennotec.cp.app.wtimer.WProgram;
import com.zennotec.cp.app.wtimer.WTimerApplication;
import com.zennotec.cp.impl.app.guimodel.ApplicationContextImpl;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DPProtocolCommunicator;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.ServiceReference;

/**
 * The weekly timer (058, CP-TPRG) and its Qt screen (128) as the launcher starts them: programs of
 * periodical timers whose rules run their commands.
 */
public class WTimerTest {

  /**
   * Set by start(): the application under test, the CP-EIB configurable and the project it held
   * before, which stop() puts back.
   */
  private ApplicationService app;
  private CPConfigurable eib;
  private ConfigNode project;

  /**
   * Programs WP0 (timers 0 and 1) and WP1 (timer 0), created as bje create does; the rules of
   * WP0_T0 and WP1_T0 switch data points 1000 (group address 5/1/5) and 1001 (5/1/6) on, their
   * timers two and three seconds ahead.
   */
  private void start() throws Exception {
    ApplicationManager manager = Panel.service(ApplicationManager.class);
    // Uses the first configurable registered with appType CP-EIB. At least one must exist, because
    // the OSGi lookup returns null when none matches.
    ServiceReference[] refs = Panel.context().getServiceReferences(CPConfigurable.class.getName(), "(appType=CP-EIB)");
    eib = (CPConfigurable) Panel.context().getService(refs[0]);
    project = eib.getConfig();
    // Replaces the bus project with two group addresses, 5/1/5 and 5/1/6, that the timer data
    // points below write to.
    eib.setConfig(AlarmClockTest.tree(AlarmClockTest.node("CP-EIB"),
        AlarmClockTest.node("5/1/5", "$TYPE", "UINT1", "$FUNCTION", "1.001", "$NAME", "Wtimer out"),
        AlarmClockTest.node("5/1/6", "$TYPE", "UINT1", "$FUNCTION", "1.001", "$NAME", "Wtimer out 2")));
    Calendar at = Calendar.getInstance();
    SimpleDateFormat hms = new SimpleDateFormat("HH:mm:ss");
    // The calendar moves 2 seconds and then 1 more, so WP0_T0 and WP1_T0 start 2 and 3 seconds
    // ahead. For example, at 10:00:00 they become 10:00:02 and 10:00:03. WP0_T1 at 07:00 has no
    // rule.
    at.add(Calendar.SECOND, 2);
    String first = hms.format(at.getTime());
    at.add(Calendar.SECOND, 1);
    ConfigNode timers = AlarmClockTest.tree(AlarmClockTest.node("TIMERS"),
        AlarmClockTest.node("WP0_T0", "$START_TIME", first), AlarmClockTest.node("WP0_T1", "$START_TIME", "07:00"),
        AlarmClockTest.node("WP1_T0", "$START_TIME", hms.format(at.getTime())));
    // Under CP-TPRG, the CP-AUTOMATION tree holds the conditions, commands and rules. Each rule
    // joins a PERIODICAL_TIMER condition to a DP_COMMAND, and DATA_POINTS binds DP1000 and DP1001
    // to the two group addresses set on the bus above.
    ConfigNode config = AlarmClockTest.tree(AlarmClockTest.node("CP-TPRG",
            "$DP1000_DATATYPE", Byte.valueOf((byte) 1), "$DP1001_DATATYPE", Byte.valueOf((byte) 1)),
        AlarmClockTest.tree(AlarmClockTest.node("CP-AUTOMATION"),
            AlarmClockTest.tree(AlarmClockTest.node("CONDITIONS"), AlarmClockTest.tree(AlarmClockTest.node("PERIODICAL_TIMERS"), timers)),
            AlarmClockTest.tree(AlarmClockTest.node("COMMANDS"), AlarmClockTest.tree(AlarmClockTest.node("DP_COMMANDS"),
                AlarmClockTest.node("on", "$DP1000", Boolean.TRUE), AlarmClockTest.node("on2", "$DP1001", Boolean.TRUE))),
            AlarmClockTest.tree(AlarmClockTest.node("RULES"),
                AlarmClockTest.node("WP0_T0", "$CONDITION_TYPE_ID", "PERIODICAL_TIMER.WP0_T0", "$COMMAND_TYPE_ID", "DP_COMMAND.on"),
                AlarmClockTest.node("WP1_T0", "$CONDITION_TYPE_ID", "PERIODICAL_TIMER.WP1_T0", "$COMMAND_TYPE_ID", "DP_COMMAND.on2"))),
        AlarmClockTest.tree(AlarmClockTest.node("DATA_POINTS"),
            AlarmClockTest.node("DP1000", "$ADDR0", "knx://5/1/5"), AlarmClockTest.node("DP1001", "$ADDR0", "knx://5/1/6")));
    // The application is looked up by the value createApplication returns and receives its
    // configuration only after that.
    app = manager.getApplication("CP-TPRG", manager.createApplication("CP-TPRG", 1));
    app.setConfig(config);
  }

  @After
  public void stop() {
    Panel.service(ApplicationManager.class).deleteApplication("CP-TPRG", 1);
    eib.setConfig(project);
  }

  private static boolean switchedOn(String groupAddress) throws InterruptedException {
    DPProtocolCommunicator bus = Panel.service(DPProtocolCommunicator.class);
    // Polls up to 50 × 100 ms, about 5 seconds, until the address reads the single byte 1. It then
    // reads once more, so the result reflects the last value.
    for (int i = 0; i < 50 && !Arrays.equals(new byte[] {1}, bus.readGroupValue(groupAddress)); i++) {
      Thread.sleep(100);
    }
    return Arrays.equals(new byte[] {1}, bus.readGroupValue(groupAddress));
  }

  @Test
  public void timersSwitchTheirDataPointsAtTheirTimes() throws Exception {
    start();
    WProgram[] programs = ((WTimerApplication) app).getPrograms();
    // Two programs result from the WP0 and WP1 timer name prefixes. Program 0 has two alarm times,
    // one for each of its two timers.
    assertEquals(2, programs.length);
    assertEquals(2, programs[0].getAlarmTimes().length);
    assertTrue(programs[0].isActive());
    assertTrue("program 0 switches at its time", switchedOn("5/1/5"));
    assertTrue("program 1 switches at its time", switchedOn("5/1/6"));
  }

  /** Validity days set on a timer whose configuration has no special days yet are read back from the DB. */
  @Test
  public void validityDaysAreKeptWhenTheTimerReloads() throws Exception {
    start();
    ((WTimerApplication) app).setValidityDays(0, new int[] {100, 200});
    app.reload();
    // The days set for program 0 must come back unchanged after reload, as their array's string
    // form shows.
    assertEquals("[100, 200]", Arrays.toString(((WTimerApplication) app).getValidityDays(0)));
  }

  @Test
  public void screenListsThePrograms() throws Exception {
    start();
    ServiceReference[] refs = Panel.context().getServiceReferences(ApplicationGUIFactory.class.getName(), null);
    WTimerApplicationGUIFactory factory = null;
    // Picks the WTimerApplicationGUIFactory out of all GUI factory services. If several match, the
    // last one is kept.
    for (int i = 0; i < refs.length; i++) {
      Object f = Panel.context().getService(refs[i]);
      if (f instanceof WTimerApplicationGUIFactory) {
        factory = (WTimerApplicationGUIFactory) f;
      }
    }
    final WTimerApplicationGUIFactory guiFactory = factory;
    // Creates the GUI on the GUI thread through Gui.call, with a context that holds only the
    // application and the factory.
    final WTimerApplicationGUI gui = Gui.call(() ->
        (WTimerApplicationGUI) guiFactory.createApplicationGUI(new ApplicationContextImpl(null, app, guiFactory, null)));
    WTimerMainPanel panel = null;
    // Looks for the main panel among the root panel's children. Its program list must hold one
    // element per program.
    for (Object child : gui.rootPanel.childItems()) {
      if (child instanceof WTimerMainPanel) {
        panel = (WTimerMainPanel) child;
      }
    }
    assertEquals(2, panel.programList.getElements().length);
    assertTrue(panel.programList.getElements()[1] instanceof WProgram);
    // Deactivates the GUI on the GUI thread so that it does not outlive the test.
    Gui.run(gui::deactivate);
  }
}
