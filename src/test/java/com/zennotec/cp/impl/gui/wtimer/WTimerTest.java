package com.zennotec.cp.impl.gui.wtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.alarmclock.impl.AlarmClockTest;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.app.guimodel.ApplicationGUIFactory;
import com.zennotec.cp.app.wtimer.WProgram;
import com.zennotec.cp.app.wtimer.WTimerApplication;
import com.zennotec.cp.impl.app.guimodel.ApplicationContextImpl;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.automation.PeriodicalTimer;
import com.zennotec.cp.sys.config.ConfigNode;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

/**
 * The weekly timer (058, CP-TPRG) and its Qt screen (128) as the launcher starts them: programs of
 * periodical timers whose rules run their commands.
 */
public class WTimerTest {

  private ApplicationService app;
  private ServiceRegistration provider;
  /** The commands the test command provider ran. */
  private final Vector<String> ran = new Vector<String>();

  /** Programs WP0 (timers 0 and 1) and WP1 (timer 0); the rule of WP0_T1 runs command C1. */
  private void start() throws Exception {
    ConfigNode timers = AlarmClockTest.tree(AlarmClockTest.node("TIMERS"),
        AlarmClockTest.node("WP0_T0", "$START_TIME", "06:00"), AlarmClockTest.node("WP0_T1", "$START_TIME", "07:00"),
        AlarmClockTest.node("WP1_T0", "$START_TIME", "08:00", "$ENABLED", Boolean.FALSE));
    ConfigNode config = AlarmClockTest.tree(AlarmClockTest.node("CP-TPRG"),
        AlarmClockTest.tree(AlarmClockTest.node("CP-AUTOMATION"),
            AlarmClockTest.tree(AlarmClockTest.node("CONDITIONS"), AlarmClockTest.tree(AlarmClockTest.node("PERIODICAL_TIMERS"), timers)),
            AlarmClockTest.tree(AlarmClockTest.node("RULES"), AlarmClockTest.node("WP0_T1",
                "$CONDITION_TYPE_ID", "PERIODICAL_TIMER.WP0_T1", "$COMMAND_TYPE_ID", "WTIMER_TEST.C1"))));
    provider = AlarmClockTest.recordCommands("WTIMER_TEST", ran);
    app = AlarmClockTest.create("CP-TPRG", 1, config);
  }

  @After
  public void stop() {
    if (app != null) {
      app.internalStopApp();
    }
    if (provider != null) {
      provider.unregister();
    }
  }

  @Test
  public void programFiresItsCommandOnThePeriodicalTimerEvent() throws Exception {
    start();
    WProgram[] programs = ((WTimerApplication) app).getPrograms();
    assertEquals(2, programs.length);
    assertEquals(2, programs[0].getAlarmTimes().length);
    assertTrue(programs[0].isActive());
    Hashtable<String, Object> props = new Hashtable<String, Object>();
    props.put("condition_type", "PERIODICAL_TIMER");
    props.put("condition_id", "CP-TPRG$WP0_T1");
    Panel.service(EventAdmin.class).postEvent(new Event(PeriodicalTimer.TOPIC, props));
    assertTrue(Gui.waitFor(() -> ran.contains("CP-TPRG$C1")));
  }

  @Test
  public void screenListsThePrograms() throws Exception {
    start();
    ServiceReference[] refs = Panel.context().getServiceReferences(ApplicationGUIFactory.class.getName(), null);
    WTimerApplicationGUIFactory factory = null;
    for (int i = 0; i < refs.length; i++) {
      Object f = Panel.context().getService(refs[i]);
      if (f instanceof WTimerApplicationGUIFactory) {
        factory = (WTimerApplicationGUIFactory) f;
      }
    }
    final WTimerApplicationGUIFactory guiFactory = factory;
    final WTimerApplicationGUI gui = Gui.call(() ->
        (WTimerApplicationGUI) guiFactory.createApplicationGUI(new ApplicationContextImpl(null, app, guiFactory, null)));
    WTimerMainPanel panel = null;
    for (Object child : gui.rootPanel.childItems()) {
      if (child instanceof WTimerMainPanel) {
        panel = (WTimerMainPanel) child;
      }
    }
    assertEquals(2, panel.programList.getElements().length);
    assertTrue(panel.programList.getElements()[1] instanceof WProgram);
    Gui.run(gui::deactivate);
  }
}
