/*
 * Tests the alarm clock application against the running panel. start stores a seven-day timer and
 * rule configuration and creates the service the way the application manager does. It records the
 * condition ids of PERIODICAL_TIMER events in fired and the alarm times the service announces in
 * announced. The tests move today's alarm a few seconds ahead, or into the past, and then check
 * which timer rings, which next alarm is announced, and what happens on stop, dismiss and snooze.
 * waitFor polls fired, so tests clear it whenever they must see only later events. stop tears down
 * the service and the event handler after each test.
 */
package com.zennotec.cp.app.alarmclock.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.mbs.service.automation.command.CommandProvider;
import com.zennotec.cp.app.alarmclock.AlarmClockListener;
import com.zennotec.cp.app.alarmclock.AlarmClockScene;
import com.zennotec.cp.app.alarmclock.AlarmClockService;
import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.automation.PeriodicalTimer;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.ConfigDBUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * The alarm clock service (CP-ALARM) as the launcher starts it: one periodical timer per week day,
 * rung by the automation engine's PERIODICAL_TIMER events.
 */
public class AlarmClockTest {

  /**
   * Index 0 is Monday, matching today(), and each name also serves as the timer name and the rule
   * prefix.
   */
  static final String[] DAYS = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};

  private AlarmClockControl alarm;
  private ServiceRegistration handler;
  /** Condition ids of the PERIODICAL_TIMER events. */
  private final Vector<String> fired = new Vector<String>();
  /** Alarm times (minutes of the day) the service announced to its listeners. */
  private final Vector<Integer> announced = new Vector<Integer>();

  /**
   * props are key/value pairs: each key must be a String, and an odd count throws
   * ArrayIndexOutOfBoundsException at props[i + 1].
   */
  public static ConfigNode node(String name, Object... props) {
    ConfigNode cn = new ConfigNode();
    cn.setName(name);
    for (int i = 0; i < props.length; i += 2) {
      cn.setProperty((String) props[i], props[i + 1]);
    }
    return cn;
  }

  /**
   * Returns the parent so that calls nest into a whole tree in one expression, as in start.
   */
  public static ConfigNode tree(ConfigNode parent, ConfigNode... children) {
    for (ConfigNode child : children) {
      parent.addChild(child);
    }
    return parent;
  }

  /** Monday based index of today. */
  static int today() {
    // DAY_OF_WEEK counts Sunday as 1 and Saturday as 7, so Monday gives (2 + 5) % 7 = 0, Saturday
    // 12 % 7 = 5 and Sunday 6 % 7 = 6.
    return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
  }

  /**
   * A configuration as the project editor stores it: day i wakes at 06:00 + 10 i minutes and skips
   * the other week days; the rules of each day run the lead-in, wake-up, snooze and off scenes.
   */
  private void start(int alarmTimeout, int snoozeSeconds) throws Exception {
    ConfigNode timers = node("TIMERS");
    ConfigNode rules = node("RULES");
    for (int i = 0; i < 7; i++) {
      // Lists the other six days in lower case, comma separated; for Monday (i = 0) this is
      // "tuesday,wednesday,thursday,friday,saturday,sunday". A comma is added only once the buffer
      // is not empty.
      StringBuffer skip = new StringBuffer();
      for (int j = 0; j < 7; j++) {
        if (j != i) {
          skip.append(skip.length() > 0 ? "," : "").append(DAYS[j].toLowerCase());
        }
      }
      // "06:" + i + "0" gives 06:00 for Monday and 06:30 for Thursday (i = 3), so day i rings at 6
      // * 60 + 10 * i minutes; the tests' expected values use this formula.
      timers.addChild(node(DAYS[i], "$START_DATE", "*", "$START_TIME", "06:" + i + "0", "$SKIP_DAYS", skip.toString(),
          "$ENABLED", Boolean.TRUE, "$SNOOZE_TIME", new Integer(snoozeSeconds), "$EVENT_ON_CONFIRM", Boolean.TRUE));
      String[] suffixes = {".leadin", "", ".snooze", ".stop"};
      // Suffix s maps the timer's condition to sequence s: 0 is the lead-in, 1 the alarm itself, 2
      // the snooze and 3 the stop.
      for (int s = 0; s < 4; s++) {
        rules.addChild(node(DAYS[i] + suffixes[s], "$CONDITION_TYPE_ID", "PERIODICAL_TIMER." + DAYS[i] + suffixes[s],
            "$COMMAND_TYPE_ID", "SEQUENCE.SEQUENCE" + s));
      }
    }
    ConfigNode config = tree(node("CP-ALARM", "ALARM_TIMEOUT", new Integer(alarmTimeout)),
        tree(node("CP-AUTOMATION"),
            tree(node("CONDITIONS"), tree(node("PERIODICAL_TIMERS"), timers)),
            tree(node("SEQUENCES"), node("SEQUENCE0"), node("SEQUENCE1"), node("SEQUENCE2"), node("SEQUENCE3")),
            rules));
    Hashtable<String, Object> props = new Hashtable<String, Object>();
    props.put(EventConstants.EVENT_TOPIC, PeriodicalTimer.TOPIC);
    // The recorder is registered before the service is created, so no timer event raised from then
    // on is missed.
    handler = Panel.context().registerService(EventHandler.class.getName(), new EventHandler() {
      public void handleEvent(Event event) {
        fired.add((String) event.getProperty("condition_id"));
      }
    }, props);
    // Cast to the implementation type so the tests can reach dialogTimerUniqueId, handleRequest
    // and internalStopApp.
    alarm = (AlarmClockControl) create("CP-ALARM", 1, config);
    alarm.addAlarmClockListener(new AlarmClockListener() {
      public void setAllSelected(boolean selected) {
      }
      public void alarmClockUpdated(int alarmTime) {
        announced.add(Integer.valueOf(alarmTime));
      }
    });
  }

  /**
   * A command provider of the given command type that records the ids of the commands it runs.
   */
  public static ServiceRegistration recordCommands(String type, final Vector<String> ran) {
    Hashtable<String, Object> props = new Hashtable<String, Object>();
    props.put("command_type", type);
    return Panel.context().registerService(CommandProvider.class.getName(), new CommandProvider() {
      public void runCommand(String commandId, Object value) {
        ran.add(commandId);
      }
      public long getExecutionTime(String commandId) {
        return 0;
      }
      public void handleEvent(Event event) {
      }
    }, props);
  }

  /**
   * Creates the application the way the application manager does: its configuration stored in
   * the configuration DB, the service made by the registered factory of its type and initialised.
   */
  public static ApplicationService create(String type, int id, ConfigNode config) throws Exception {
    // The configuration is saved under type_id, for example "CP-ALARM_1", before the factory
    // creates and initialises the service.
    ConfigDBUtils.saveConfig(new String[] {type + "_" + id}, config);
    BundleContext bc = Panel.context();
    ServiceReference[] refs = bc.getServiceReferences(ApplicationFactory.class.getName(), null);
    // getServiceReferences returns null when no factory is registered; the loop is then skipped
    // and the AssertionError follows.
    for (int i = 0; refs != null && i < refs.length; i++) {
      ApplicationFactory factory = (ApplicationFactory) bc.getService(refs[i]);
      if (Arrays.asList(factory.getApplicationTypes()).contains(type)) {
        ApplicationService app = factory.createApplicationService(type, id);
        app.init();
        return app;
      }
    }
    throw new AssertionError("no application factory for " + type);
  }

  @After
  public void stop() {
    // Both fields are checked because start may have failed before assigning them.
    if (alarm != null) {
      alarm.internalStopApp();
    }
    if (handler != null) {
      handler.unregister();
    }
  }

  private int lastAnnounced() {
    // lastElement throws NoSuchElementException if nothing has been announced yet.
    return announced.lastElement().intValue();
  }

  private boolean waitFor(String conditionId, int seconds) throws InterruptedException {
    // Polls every 100 ms for at most seconds * 10 rounds, so waitFor(id, 5) waits about five
    // seconds, then reports whether the id arrived.
    for (int i = 0; i < seconds * 10 && !fired.contains(conditionId); i++) {
      Thread.sleep(100);
    }
    return fired.contains(conditionId);
  }

  /** Sets today's alarm two seconds ahead and returns its timer id. */
  private String ringSoon() throws Exception {
    Calendar at = Calendar.getInstance();
    at.add(Calendar.SECOND, 2);
    AlarmClockService service = alarm;
    // Setting the time announces the new alarm, so the assertion below can read it at once. The
    // announced value drops the seconds: 07:15:59 gives 7 * 60 + 15 = 435.
    service.setAlarmTime(DAYS[today()], new SimpleDateFormat("HH:mm:ss").format(at.getTime()));
    assertEquals(at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE), lastAnnounced());
    String id = alarm.getTimerUniqueID(DAYS[today()]);
    assertTrue("the alarm rings at its time", waitFor(id, 5));
    // Gives the service time to handle the same timer event after the recorder has seen it, before
    // the dialog state is checked.
    Thread.sleep(200);
    return id;
  }

  @Test
  public void alarmSetThroughServiceRingsAtItsTime() throws Exception {
    start(60, 300);
    String id = ringSoon();
    assertEquals("the alarm dialog of today's timer is up", id, alarm.dialogTimerUniqueId);
    alarm.handleRequest(3, null); // the stop datapoint
    assertTrue("stopping confirms the timer", waitFor(id + ".stop", 2));
    assertNull(alarm.dialogTimerUniqueId);
  }

  @Test
  public void nextEnabledWeekdayIsAnnounced() throws Exception {
    start(60, 300);
    int t = today();
    // 00:00 has already passed today, so today's alarm moves a week ahead and tomorrow's timer is
    // next. On a Wednesday (t = 2) that is 360 + 10 * 3 = 390.
    alarm.setAlarmTime(DAYS[t], "00:00"); // passed today: next week
    assertEquals("tomorrow's alarm", 6 * 60 + 10 * ((t + 1) % 7), lastAnnounced());
    Calendar tomorrow = Calendar.getInstance();
    tomorrow.add(Calendar.DAY_OF_MONTH, 1);
    Calendar next = Calendar.getInstance();
    next.setTimeInMillis(Panel.service(PeriodicalTimer.class).getStartTimeAbs(alarm.getTimerUniqueID(DAYS[(t + 1) % 7])));
    assertEquals("a week day's timer rings on its day", tomorrow.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR));
    alarm.setAlarmEnabled(DAYS[(t + 1) % 7], false);
    assertFalse(alarm.isAlarmEnabled(alarm.getTimerUniqueID(DAYS[(t + 1) % 7])));
    assertEquals("a day switched off is passed over", 6 * 60 + 10 * ((t + 2) % 7), lastAnnounced());
    alarm.setAllAlarmsEnabled(false);
    // -1 is announced when no day has an enabled alarm.
    assertEquals("no alarm", -1, lastAnnounced());
  }

  @Test
  public void notTomorrowSkipsTomorrowOnly() throws Exception {
    start(60, 300);
    int t = today();
    alarm.setAlarmTime(DAYS[t], "00:00");
    alarm.setNotTomorrow(true);
    assertTrue(alarm.skipDatesForAlarm(alarm.getTimerUniqueID(DAYS[(t + 3) % 7])));
    assertEquals("the day after tomorrow's alarm", 6 * 60 + 10 * ((t + 2) % 7), lastAnnounced());
    alarm.setNotTomorrow(false);
    assertFalse(alarm.skipDatesForAlarm(alarm.getTimerUniqueID(DAYS[(t + 1) % 7])));
    assertEquals("the week days stay skipped", 6 * 60 + 10 * ((t + 1) % 7), lastAnnounced());
  }

  @Test
  public void snoozeRingsAgainUntilStopped() throws Exception {
    // A one-second snooze keeps the repeated ring within waitFor's three seconds.
    start(60, 1);
    String id = ringSoon();
    alarm.handleRequest(4, null); // the dialog is dismissed
    assertNull(alarm.dialogTimerUniqueId);
    // Clearing drops the first ring, so only a new snooze event can satisfy the wait.
    fired.clear();
    assertTrue(waitFor(id + ".snooze", 3));
    Thread.sleep(200);
    assertEquals("the snooze rings again", id, alarm.dialogTimerUniqueId);
    alarm.handleRequest(3, null);
    assertTrue(waitFor(id + ".stop", 2));
    fired.clear();
    // 1.5 s is longer than the one-second snooze, so a snooze still pending after the stop would
    // have fired by now.
    Thread.sleep(1500);
    assertFalse("no snooze after the stop", fired.contains(id + ".snooze"));
  }

  @Test
  public void snoozeNotBeforeAlarmTimeoutStopsTheTimerAtOnce() throws Exception {
    // Here the alarm timeout is 1 and the snooze 60; no snooze starts, the stop rule fires right
    // away and no CP-ALARM timer stays running.
    start(1, 60);
    String id = ringSoon();
    assertTrue("confirmed at once", waitFor(id + ".stop", 2));
    assertEquals(0, Panel.service(PeriodicalTimer.class).getRunningTimers("CP-ALARM").length);
  }

  @Test
  public void scenesAndLeadInTimeAreSaved() throws Exception {
    start(60, 300);
    AlarmClockScene[] scenes = alarm.getScenes();
    assertEquals(7, scenes.length);
    assertTrue(scenes[0].isWakeUp());
    // The rebuilt Monday scene passes false where the assertion below expects wake-up to be off.
    scenes[0] = new AlarmClockScene(scenes[0].getDay(), 0, false, true, true, true);
    // 1:30 is read as 90 minutes, which the timer reports back as 90 * 60 = 5400 seconds.
    alarm.setLeadInTime("1:30");
    alarm.saveScenes(scenes);
    assertFalse("Monday's wake-up scene is off", alarm.getScenes()[0].isWakeUp());
    assertTrue(alarm.getScenes()[1].isWakeUp());
    assertEquals(90 * 60, Panel.service(PeriodicalTimer.class).getLeadinTime(alarm.getTimerUniqueID("Monday")));
  }
}
