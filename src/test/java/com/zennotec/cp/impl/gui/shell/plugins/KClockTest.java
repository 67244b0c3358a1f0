/*
 * Tests the status bar clock plug-in: its time and date menu texts, the alarm icon and time, a
 * running short timer's icon and menu item, and the static formatTime. clock() starts the shell
 * and finds the KClock among the status bar plug-ins. node() builds configuration trees, and
 * imported() posts the two configuration manager events. Tests that need an application first save
 * its configuration, then create it, post imported(), and look the clock up again. They delete the
 * application in finally.
 */
package com.zennotec.cp.impl.gui.shell.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.alarmclock.AlarmClockService;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.app.guimodel.KStatusBarPlugin;
import com.zennotec.cp.impl.gui.shell.ShellGUITest;
import com.zennotec.cp.app.stimer.ShortTimerService;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigManager;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.ConfigDBUtils;
import com.zennotec.cp.sys.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;

import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * The status bar clock (124 KClock): date and time, and the alarm clock's next alarm.
 */
public class KClockTest {

  /**
   * Index 0 is Monday and 6 is Sunday. The alarm test maps Calendar's day numbers onto this order.
   */
  static final String[] DAYS = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};

  /**
   * Returns the first KClock found. Otherwise it throws AssertionError, so a missing clock fails
   * the calling test.
   */
  static KClock clock() throws Exception {
    ShellGUITest.shell();
    ServiceReference[] refs = Panel.context().getServiceReferences(KStatusBarPlugin.class.getName(), null);
    for (int i = 0; refs != null && i < refs.length; i++) {
      Object plugin = Panel.context().getService(refs[i]);
      if (plugin instanceof KClock) {
        return (KClock) plugin;
      }
    }
    throw new AssertionError("no status bar clock");
  }

  /**
   * props alternates keys and values. An odd count throws ArrayIndexOutOfBoundsException at
   * props[i + 1], and a non-String key throws ClassCastException.
   */
  static ConfigNode node(String name, Object... props) {
    ConfigNode cn = new ConfigNode();
    cn.setName(name);
    for (int i = 0; i < props.length; i += 2) {
      cn.setProperty((String) props[i], props[i + 1]);
    }
    return cn;
  }

  /**
   * What the configuration manager announces around a project import: update started, finished.
   */
  static void imported() {
    EventAdmin events = Panel.service(EventAdmin.class);
    // Sends id 1, then id 2. EventAdmin.sendEvent delivers synchronously, so the handlers have
    // seen both events by the time this returns.
    for (int id = 1; id <= 2; id++) {
      Hashtable<String, Object> props = new Hashtable<String, Object>();
      props.put("id", Integer.valueOf(id));
      events.sendEvent(new Event(CPConfigManager.EVENT_TOPIC, props));
    }
  }

  @Test
  public void showsTheDateAndTime() throws Exception {
    final KClock clock = clock();
    // Polls until both texts match the current values. This also covers a minute or day changing
    // between reading the clock and reading the menus.
    assertTrue(Gui.waitFor(() -> DateUtils.getCurrentTime(false).equals(clock.timeMenu.getText())
        && DateUtils.getCurrentDate().equals(clock.dateMenu.getText())));
  }

  @Test
  public void showsTheAlarmTimeSetThroughTheAlarmClockService() throws Exception {
    clock();
    // one alarm a week day, each on its own day only, as the project editor stores them
    ConfigNode timers = node("TIMERS");
    // One timer per week day, each skipping the other six. For i = 0 (Monday) the skip list is
    // "tuesday,wednesday,thursday,friday,saturday,sunday".
    for (int i = 0; i < 7; i++) {
      StringBuffer skip = new StringBuffer();
      for (int j = 0; j < 7; j++) {
        if (j != i) {
          // A comma goes only before entries after the first, so the list has no leading comma.
          skip.append(skip.length() > 0 ? "," : "").append(DAYS[j].toLowerCase());
        }
      }
      timers.addChild(node(DAYS[i], "$START_DATE", "*", "$START_TIME", "00:00", "$SKIP_DAYS", skip.toString(),
          "$ENABLED", Boolean.TRUE, "$SNOOZE_TIME", new Integer(300)));
    }
    // Nesting built here: CP-ALARM > CP-AUTOMATION > CONDITIONS > PERIODICAL_TIMERS > TIMERS > the
    // seven day nodes.
    ConfigNode periodical = node("PERIODICAL_TIMERS");
    periodical.addChild(timers);
    ConfigNode conditions = node("CONDITIONS");
    conditions.addChild(periodical);
    ConfigNode automation = node("CP-AUTOMATION");
    automation.addChild(conditions);
    ConfigNode config = node("CP-ALARM", "ALARM_TIMEOUT", new Integer(60));
    config.addChild(automation);
    // Saved under CP-ALARM_-1 before createApplication below.
    ConfigDBUtils.saveConfig(new String[] {"CP-ALARM_-1"}, config);

    ApplicationManager manager = Panel.service(ApplicationManager.class);
    manager.createApplication("CP-ALARM", -1);
    try {
      // the shell takes up the alarm clock when it builds its desktop after a project import
      imported();
      // Looked up again after the import events rather than reusing an earlier instance.
      final KClock clock = clock();
      AlarmClockService alarm = (AlarmClockService) manager.getApplication("CP-ALARM", -1);
      Calendar at = Calendar.getInstance();
      // Two minutes ahead. Just before midnight this rolls into the next day, and the day chosen
      // below follows the same Calendar.
      at.add(Calendar.MINUTE, 2);
      // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, and (d + 5) % 7 converts it to the DAYS
      // index. Sunday 1 gives 6, Monday 2 gives 0, Saturday 7 gives 5.
      alarm.setAlarmTime(DAYS[(at.get(Calendar.DAY_OF_WEEK) + 5) % 7], new SimpleDateFormat("HH:mm").format(at.getTime()));
      // Minutes of the day: an alarm at 14:37 gives 14 * 60 + 37 = 877.
      final String shown = KClock.formatTime(at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE), false, false);
      assertTrue("the clock shows the alarm icon and time " + shown, Gui.waitFor(() -> clock.alarmLabel.isVisible()
          && shown.equals(clock.alarmClockMenuItem.getAdditionalText())));
    } finally {
      manager.deleteApplication("CP-ALARM", -1);
    }
  }

  @Test
  public void showsARunningShortTimer() throws Exception {
    clock();
    ConfigNode sequences = node("SEQUENCES");
    // Six empty sequences, SEQUENCE0 to SEQUENCE5.
    for (int i = 0; i < 6; i++) {
      sequences.addChild(node("SEQUENCE" + i));
    }
    ConfigNode automation = node("CP-AUTOMATION");
    automation.addChild(sequences);
    ConfigNode config = node("CP-SRTTMR");
    config.addChild(node("TIMER1", "DEFAULT_TIME", new Integer(120)));
    config.addChild(automation);
    ConfigDBUtils.saveConfig(new String[] {"CP-SRTTMR_-1"}, config);

    ApplicationManager manager = Panel.service(ApplicationManager.class);
    manager.createApplication("CP-SRTTMR", -1);
    try {
      imported();
      final KClock clock = clock();
      ShortTimerService timers = (ShortTimerService) manager.getApplication("CP-SRTTMR", -1);
      // Starts the timer at index 0 and expects the clock's first short-timer menu item to be
      // listed in the time menu.
      timers.startTimer((byte) 0);
      assertTrue("the clock shows the timer icon and the timer's menu item", Gui.waitFor(() -> clock.timersLabel.isVisible()
          && clock.timeMenu.getMenuItemIndex(clock.shortTimerMenuItems[0]) != -1
          && clock.shortTimerMenuItems[0].getAdditionalText().startsWith("0")));
      timers.stopTimer((byte) 0);
      assertTrue("a stopped timer takes the icon away", Gui.waitFor(() -> !clock.timersLabel.isVisible()));
    } finally {
      manager.deleteApplication("CP-SRTTMR", -1);
    }
  }

  @Test
  public void noAlarmHidesTheIconAndTime() throws Exception {
    final KClock clock = clock();
    // 7 * 60 + 30 = 450, the same value formatted in the check below.
    clock.alarmClockUpdated(7 * 60 + 30);
    assertTrue(Gui.waitFor(() -> clock.alarmLabel.isVisible()
        && KClock.formatTime(450, false, false).equals(clock.alarmClockMenuItem.getAdditionalText())));
    // -1 stands for no alarm. The icon must hide and the menu text becomes "", the same as
    // formatTime(-1, ...) gives.
    clock.alarmClockUpdated(-1);
    assertTrue(Gui.waitFor(() -> !clock.alarmLabel.isVisible() && "".equals(clock.alarmClockMenuItem.getAdditionalText())));
  }

  @Test
  public void formatsMinutesOfTheDay() {
    // Each case is a fixed input and output: -1 gives "", 0 gives "00:00", or "" when the third
    // flag is set, and 125 splits into 02 and 05.
    assertEquals("", KClock.formatTime(-1, false, false));
    assertEquals("00:00", KClock.formatTime(0, true, false));
    assertEquals("", KClock.formatTime(0, true, true));
    assertEquals("02'05", KClock.formatTime(125, true, false));
  }
}
