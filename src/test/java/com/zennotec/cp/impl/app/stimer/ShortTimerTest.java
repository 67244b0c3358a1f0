/*
 * Tests the short timer application from start to end. Each test calls start, which builds a
 * CP-SRTTMR configuration, stores it in the configuration DB and has the matching registered
 * factory create and initialise the service. Start also hooks a ShortTimerListener and an
 * OSGi-registered TimerFinishedListener that append text entries to the shared events list. Timers
 * count down on their own, so tests poll that list with waitFor and then check its order: started,
 * the remaining-second ticks, then stopped and finished. The @After method stops the application
 * and unregisters the finished listener.
 */
package com.zennotec.cp.impl.app.stimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.stimer.ShortTimer;
import com.zennotec.cp.app.stimer.ShortTimerListener;
import com.zennotec.cp.app.stimer.ShortTimerService;
import com.zennotec.cp.app.stimer.TimerFinishedListener;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.ConfigDBUtils;

import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * The short timer service (CP-SRTTMR) as the launcher starts it: up to five count-down timers.
 */
public class ShortTimerTest {

  /**
   * The application made by the latest start call; stop() ends it after each test.
   */
  private ApplicationService app;
  /**
   * The same object as app, seen through the timer service interface.
   */
  private ShortTimerService service;
  /**
   * Kept only so stop() can unregister the finished listener after the test.
   */
  private ServiceRegistration finishedReg;
  /** What the listeners were told, in order. */
  private final Vector<String> events = new Vector<String>();

  /**
   * Builds a named node from alternating key and value arguments: props[0] is cast to String as
   * the key, props[1] is its value, and so on in steps of two. For example, node("TIMER3",
   * "DEFAULT_TIME", 60) gives a TIMER3 node with DEFAULT_TIME 60. An odd count runs past the array
   * on the last key, and a non-String key fails the cast.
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
   * Creates the application the way the application manager does: its configuration stored in
   * the configuration DB, the service made by the registered factory of its type and initialised.
   */
  static ApplicationService create(String type, int id, ConfigNode config) throws Exception {
    // The configuration is stored under the single key type_id, here CP-SRTTMR_1, before any
    // factory is asked, so it is in the DB when the service is created and initialised.
    ConfigDBUtils.saveConfig(new String[] {type + "_" + id}, config);
    BundleContext bc = Panel.context();
    // Every registered ApplicationFactory is a candidate; with none registered refs is null, the
    // loop guard skips the loop and the AssertionError below is thrown.
    ServiceReference[] refs = bc.getServiceReferences(ApplicationFactory.class.getName(), null);
    for (int i = 0; refs != null && i < refs.length; i++) {
      ApplicationFactory factory = (ApplicationFactory) bc.getService(refs[i]);
      // The first factory whose type list holds the type creates the service; factories after it
      // are not asked.
      if (Arrays.asList(factory.getApplicationTypes()).contains(type)) {
        ApplicationService a = factory.createApplicationService(type, id);
        // init runs here, so callers always get an initialised service.
        a.init();
        return a;
      }
    }
    throw new AssertionError("no application factory for " + type);
  }

  /** Timer 1 of the given seconds and timer 3; their start and end scenes; any more nodes. */
  private void start(int seconds, boolean retain, ConfigNode... more) throws Exception {
    // Six empty sequence nodes, SEQUENCE0 to SEQUENCE5, under CP-AUTOMATION/SEQUENCES.
    ConfigNode sequences = node("SEQUENCES");
    for (int i = 0; i < 6; i++) {
      sequences.addChild(node("SEQUENCE" + i));
    }
    ConfigNode automation = node("CP-AUTOMATION");
    automation.addChild(sequences);
    ConfigNode config = node("CP-SRTTMR");
    // DEFAULT_TIME is given in seconds, while the service reports milliseconds: 3 here reads back
    // as getTime() 3000.
    config.addChild(node("TIMER1", "DEFAULT_TIME", new Integer(seconds), "TIME_RETAIN", Boolean.valueOf(retain)));
    // TIMER3 with no TIMER2 fills slot 2 of getShortTimers() and leaves slot 1 null, as
    // fiveSlotsFromTheConfiguration checks.
    config.addChild(node("TIMER3", "DEFAULT_TIME", new Integer(60)));
    config.addChild(automation);
    // Extra nodes such as DATA_POINTS go straight under CP-SRTTMR.
    for (ConfigNode n : more) {
      config.addChild(n);
    }
    // Instance id 1 every time, so a second start in one test saves over the same DB entry.
    app = create("CP-SRTTMR", 1, config);
    service = (ShortTimerService) app;
    service.addShortTimerListener(new ShortTimerListener() {
      public void shortTimerUpdated(ShortTimer timer) {
      }
      public void remainingTimeChanged(String name, int timerId, long time) {
        // The remaining time comes in milliseconds and is rounded to whole seconds by adding 500
        // before the integer division: 1990 ms gives 2, and 1400 ms gives 1.
        events.add("remaining " + timerId + " " + (time + 500) / 1000);
      }
      public void timerStopped(String name, int timerId) {
        events.add("stopped " + timerId);
      }
      public void timerStarted(ShortTimer timer) {
        events.add("started " + timer.getTimerId());
      }
    });
    // This listener is registered as an OSGi service, not added to the timer service; it receives
    // the timer's name, such as <Timer 1>, not its id.
    finishedReg = Panel.context().registerService(TimerFinishedListener.class.getName(), new TimerFinishedListener() {
      public void timerFinished(String timerName) {
        events.add("finished " + timerName);
      }
    }, null);
  }

  /**
   * Runs after every test, even a failed one; the null checks cover a start that threw before app
   * or finishedReg was set.
   */
  @After
  public void stop() {
    if (app != null) {
      app.internalStopApp();
    }
    if (finishedReg != null) {
      finishedReg.unregister();
    }
  }

  /**
   * Polls every 100 ms, seconds × 10 times at most (5 gives 50 polls), and stops early once the
   * event is listed. The last check after the loop also counts an event that arrived during the
   * final sleep.
   */
  private boolean waitFor(String event, int seconds) throws InterruptedException {
    for (int i = 0; i < seconds * 10 && !events.contains(event); i++) {
      Thread.sleep(100);
    }
    return events.contains(event);
  }

  @Test
  public void startedTimerRunsDownAndFires() throws Exception {
    // Timer ids are zero-based: TIMER1 is slot and id 0, which the event texts show as "started
    // 0".
    start(3, false);
    ShortTimer timer = service.getShortTimers()[0];
    assertEquals("<Timer 1>", timer.getName());
    assertEquals(3000, timer.getTime());
    service.startTimer((byte) 0);
    assertTrue(timer.isStarted());
    assertTrue(waitFor("finished <Timer 1>", 5));
    // Over 3 s, the ticks after rounding are 2 and 1.
    assertEquals(Arrays.asList("started 0", "remaining 0 2", "remaining 0 1"), events.subList(0, 3));
    // At the end of the list, stopped comes just before finished.
    assertEquals(Arrays.asList("stopped 0", "finished <Timer 1>"), events.subList(events.size() - 2, events.size()));
    assertFalse(timer.isStarted());
    assertEquals("ready for the next start", 3000, timer.getRemainingTime());
  }

  @Test
  public void fiveSlotsFromTheConfiguration() throws Exception {
    start(3, false);
    ShortTimer[] timers = service.getShortTimers();
    assertEquals(5, timers.length);
    assertNull(timers[1]);
    assertEquals(60000, timers[2].getTime());
  }

  @Test
  public void stoppedTimerDoesNotFire() throws Exception {
    start(2, false);
    service.startTimer((byte) 0);
    // The timer is stopped 1.2 s into 2 s, and the further 1.5 s wait runs to 2.7 s, past the
    // point where it would have fired.
    Thread.sleep(1200);
    service.stopTimer((byte) 0);
    Thread.sleep(1500);
    assertTrue(events.contains("stopped 0"));
    assertFalse(events.contains("finished <Timer 1>"));
    // Stopping resets the remaining time to the full 2000 ms.
    assertEquals(2000, service.getShortTimers()[0].getRemainingTime());
  }

  @Test
  public void runningStateDatapointStartsAndStops() throws Exception {
    // 60 s, so the timer cannot run out during the test.
    start(60, false);
    app.handleRequest(0, Boolean.TRUE); // datapoint 3k of timer k
    assertTrue(service.getShortTimers()[0].isStarted());
    app.handleRequest(1, Boolean.FALSE); // the finished pulse is no request
    assertTrue(service.getShortTimers()[0].isStarted());
    app.handleRequest(0, Boolean.FALSE);
    assertFalse(service.getShortTimers()[0].isStarted());
  }

  @Test
  public void runningStateDatapointIsClearedWhenTheTimerFinishes() throws Exception {
    // The CP-EIB configurable gets one function at group address 3/0/0, and DP0 in DATA_POINTS
    // binds that address as datapoint 0 of the timer application.
    ServiceReference[] refs = Panel.context().getServiceReferences(CPConfigurable.class.getName(), "(appType=CP-EIB)");
    ConfigNode functions = node("CP-EIB");
    functions.addChild(node("3/0/0", "$TYPE", "UINT1", "$FUNCTION", "1.001", "$NAME", "Stimer1 run"));
    ((CPConfigurable) Panel.context().getService(refs[0])).setConfig(functions);
    ConfigNode dps = node("DATA_POINTS");
    dps.addChild(node("DP0", "$ADDR0", "knx://3/0/0"));
    start(2, false, dps);
    // Writing true to the address through the shell command starts timer 1 through datapoint 0, as
    // handleRequest(0, TRUE) does.
    Panel.command("bje ga 3/0/0 -value true");
    assertTrue(waitFor("finished <Timer 1>", 5));
    // Once the 2 s timer has finished, datapoint 0 reads FALSE again.
    assertEquals(Boolean.FALSE, app.getDataPointValue(0));
  }

  @Test
  public void retainedTimeIsStoredInTheConfiguration() throws Exception {
    start(3, true);
    // With TIME_RETAIN set, 90000 ms is written back to the configuration as DEFAULT_TIME 90 in
    // seconds.
    service.setTimer((byte) 0, 90000);
    assertEquals(90000, service.getShortTimers()[0].getTime());
    assertEquals(new Integer(90), app.getConfig(new String[] {"CP-SRTTMR", "TIMER1"}).getProperty("DEFAULT_TIME"));
  }

  @Test
  public void aNewTimeIsKeptWithoutRetain() throws Exception {
    start(3, false);
    ShortTimer timer = service.getShortTimers()[0];
    // the installer's new default time
    app.saveConfigProperty(new String[] {"CP-SRTTMR", "TIMER1"}, "DEFAULT_TIME", new Integer(2));
    // The stored change reaches the live timer without a restart: 2 s becomes getTime() 2000.
    assertEquals(2000, timer.getTime());
    // the user's time from the screen
    service.setTimer((byte) 0, 1000);
    service.startTimer((byte) 0);
    // The 1 s timer finishes well inside the 3 s wait.
    assertTrue(waitFor("finished <Timer 1>", 3));
    assertEquals("the next start counts the new time again", 1000, timer.getRemainingTime());
    assertEquals("not stored without retain", new Integer(2), app.getConfig(new String[] {"CP-SRTTMR", "TIMER1"}).getProperty("DEFAULT_TIME"));
  }

  @Test
  public void disabledEndSceneIsKeptInTheDB() throws Exception {
    start(3, false);
    // The flag is cleared, the application is stopped, and start runs again, which saves the same
    // configuration over the DB entry and creates a new service; the flag still reads false
    // afterwards.
    service.getShortTimers()[0].setEndSceneEnabled(false);
    app.internalStopApp();
    app = null;
    start(3, false);
    assertFalse(service.getShortTimers()[0].isEndSceneEnabled());
    assertTrue(service.getShortTimers()[0].isStartSceneEnabled());
    // The end scene is enabled again, so the stored flag does not carry over to later starts.
    service.getShortTimers()[0].setEndSceneEnabled(true);
  }
}
