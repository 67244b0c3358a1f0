/*
 * Exercises the automation services from the launcher's registry: data-point and IP conditions and
 * commands, rules, sequences, periodical timers and logic schemes. Each is set up with a small
 * ConfigNode tree under a test application name. Commands leave through a RecordingCommunicator
 * whose sent list shows what reached the bus, and data-point values enter through its arrive
 * method. The timer and IP tests register OSGi EventHandlers on a condition topic to record what
 * fires, and unregister them in finally. Several tests remove their configuration at the end, so
 * that later tests start without it.
 */
package com.zennotec.cp.impl.sys.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.automation.ConfigManipulator;
import com.zennotec.cp.sys.automation.DPCommandProvider;
import com.zennotec.cp.sys.automation.DPConditionProvider;
import com.zennotec.cp.sys.automation.IPCommandProvider;
import com.zennotec.cp.sys.automation.IPConditionProvider;
import com.zennotec.cp.sys.automation.PeriodicalTimer;
import com.zennotec.cp.sys.automation.RuleManipulator;
import com.zennotec.cp.sys.automation.SequenceManipulator;
import com.zennotec.cp.sys.automation.logic.LogicCommandProvider;
import com.zennotec.cp.sys.config.ConfigNode;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * The automation engine as the launcher starts it: rules, sequences, data-point commands and
 * conditions, periodical timers and logic schemes.
 */
public class AutomationTest {

  /**
   * Properties come as key, value pairs: node("DP4", "$ENABLED", false) sets one property. Keys
   * must be Strings, and an odd count makes the last key read past the array and throw.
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
   * Adds the children in order and returns the parent, so calls can be nested into whole trees.
   */
  static ConfigNode tree(ConfigNode parent, ConfigNode... children) {
    for (ConfigNode child : children) {
      parent.addChild(child);
    }
    return parent;
  }

  /**
   * Gives the application the condition DP3, the command LIGHT_ON (DP5 on), the sequence
   * SEQUENCE0 running LIGHT_ON and the given rules.
   */
  private RecordingCommunicator application(String app, ConfigNode rules) {
    // The same communicator serves the condition and command providers. Values arriving on it
    // reach DP3 and DP4, and commands on DP5 are recorded on it. DP4's condition is disabled
    // through $ENABLED false.
    RecordingCommunicator comm = new RecordingCommunicator(app);
    Panel.service(DPConditionProvider.class).setConfig(
        tree(node("DP_CONDITIONS"), node("DP3"), node("DP4", "$ENABLED", Boolean.FALSE)), app, comm);
    Panel.service(DPCommandProvider.class).setConfig(
        tree(node("DP_COMMANDS"), node("LIGHT_ON", "$DP5", Boolean.TRUE)), app, comm);
    // SEQUENCE0 has a single step, LIGHT_ON, with delay 0. Rules are set last, once the condition
    // and the sequence they name by type-prefixed id exist.
    Panel.service(SequenceManipulator.class).setConfig(
        tree(node("SEQUENCES"), node("SEQUENCE0", "$DELAY0", new Long(0), "$STEP0", "DP_COMMAND.LIGHT_ON")), app, true);
    Panel.service(RuleManipulator.class).setConfig(rules, app, true);
    return comm;
  }

  @Test
  public void ruleOnDataPointValueRunsItsSequence() throws Exception {
    RecordingCommunicator comm = application("CP-TEST-RULE", tree(node("RULES"),
        node("R1", "$CONDITION_TYPE_ID", "DP_CONDITION.DP3", "$COMMAND_TYPE_ID", "SEQUENCE.SEQUENCE0")));
    // A true value on DP3 fires R1, which runs SEQUENCE0 and so LIGHT_ON. The send is recorded as
    // data point id=value, here "5=true".
    comm.arrive(3, Boolean.TRUE);
    assertTrue("the sequence switches DP5 on", comm.waitSent("5=true"));
  }

  /** Records the id of each periodical timer condition that fires, until the registration is released. */
  private static ServiceRegistration recordTimers(final Vector<String> fired) {
    // The handler may be called from another thread, so the results go into a Vector, whose
    // methods are synchronized.
    Hashtable<String, Object> props = new Hashtable<String, Object>();
    props.put(EventConstants.EVENT_TOPIC, "com/zalnoren/mbs/automation/condition/PERIODICAL_TIMER");
    return Panel.context().registerService(EventHandler.class.getName(), new EventHandler() {
      public void handleEvent(Event event) {
        fired.add((String) event.getProperty("condition_id"));
      }
    }, props);
  }

  @Test
  public void periodicalTimerFires() throws Exception {
    Vector<String> fired = new Vector<String>();
    ServiceRegistration reg = recordTimers(fired);
    try {
      Calendar at = Calendar.getInstance();
      // The timer is set two seconds ahead, with start date *. Both sides are divided by 1000
      // because HH:mm:ss drops the milliseconds. For example, 12:00:00.700 gives "12:00:02", and
      // both values fall in the same second.
      at.add(Calendar.SECOND, 2);
      String time = new SimpleDateFormat("HH:mm:ss").format(at.getTime());
      PeriodicalTimer timer = Panel.service(PeriodicalTimer.class);
      timer.setConfig(
          tree(node("PERIODICAL_TIMERS"), tree(node("TIMERS"), node("WAKE", "$START_DATE", "*", "$START_TIME", time))),
          "CP-TEST-TIMER");
      // Timer ids are the application name and the timer name joined by $.
      assertEquals(at.getTimeInMillis() / 1000, timer.getStartTimeAbs("CP-TEST-TIMER$WAKE") / 1000);
      for (int i = 0; i < 50 && !fired.contains("CP-TEST-TIMER$WAKE"); i++) {
        Thread.sleep(100);
      }
      assertTrue(fired.contains("CP-TEST-TIMER$WAKE"));
      // After firing, the next start must lie more than 23 hours ahead, that is, on the next day.
      assertTrue("next start tomorrow", timer.getStartTimeAbs("CP-TEST-TIMER$WAKE") > System.currentTimeMillis() + 23 * 3600 * 1000L);
      timer.removeConfig("CP-TEST-TIMER");
    } finally {
      reg.unregister();
    }
  }

  @Test
  public void ipCommandReachesIpCondition() throws Exception {
    final Vector<Object> received = new Vector<Object>();
    Hashtable<String, Object> props = new Hashtable<String, Object>();
    props.put(EventConstants.EVENT_TOPIC, "com/zalnoren/mbs/automation/condition/IP_CONDITION");
    ServiceRegistration reg = Panel.context().registerService(EventHandler.class.getName(), new EventHandler() {
      public void handleEvent(Event event) {
        received.add(event.getProperty("condition_id") + "=" + event.getProperty("value"));
      }
    }, props);
    // Binding port 0 and closing the socket gets a port number from the system that was free. This
    // is done twice: once for the normal server and once for the error server.
    DatagramSocket free = new DatagramSocket(0);
    Integer port = new Integer(free.getLocalPort());
    free.close();
    free = new DatagramSocket(0);
    Integer errorPort = new Integer(free.getLocalPort());
    free.close();
    String app = "CP-TEST-IP";
    IPConditionProvider conditions = Panel.service(IPConditionProvider.class);
    IPCommandProvider commands = Panel.service(IPCommandProvider.class);
    try {
      // IP12 is a 2-byte float condition that receives a single byte
      conditions.setConfig(tree(node("IP_CONDITIONS"), node("IP2", "PROTOCOL", new Integer(2), "PORT", port),
          node("IP12", "PROTOCOL", new Integer(2), "PORT", errorPort, "KNX_DATA_TYPE", new Integer(9))), app);
      // IP1 sends to the loopback address on IP2's port. IP3 sends a data type 1 value to IP12's
      // port, so IP12 receives the single byte its comment describes.
      commands.setConfig(tree(node("IP_COMMAND"), node("IP1", "PROTOCOL", new Integer(2), "PORT", port,
          "IP_ADDRESS", InetAddress.getLoopbackAddress().getHostAddress()), node("IP3", "PROTOCOL", new Integer(2),
          "PORT", errorPort, "IP_ADDRESS", InetAddress.getLoopbackAddress().getHostAddress(), "KNX_DATA_TYPE", new Integer(1))), app);
      commands.runCommand(app + "$IP1", "hello");
      for (int i = 0; i < 50 && received.isEmpty(); i++) {
        Thread.sleep(100);
      }
      // Each event is recorded as condition_id=value, so the string command arrives as IP2 with
      // the value hello.
      assertEquals("[CP-TEST-IP$IP2=hello]", received.toString());
      commands.runCommand(app + "$IP3", Boolean.TRUE);
      for (int i = 0; i < 50 && received.size() < 2; i++) {
        Thread.sleep(100);
      }
      // The mismatched value from IP3 is reported under condition id IP10012, not IP12, with the
      // value true.
      assertEquals("the error condition of server 12", "[CP-TEST-IP$IP2=hello, CP-TEST-IP$IP10012=true]", received.toString());
    } finally {
      conditions.removeConfig(app);
      commands.removeConfig(app);
      reg.unregister();
    }
  }

  @Test
  public void readingTheTimeFactorKeepsTheAcceleratedClock() throws Exception {
    PeriodicalTimer timer = Panel.service(PeriodicalTimer.class);
    // Accelerates the panel clock through a launcher command. The finally block resets it to 1, so
    // later tests run at normal speed.
    Panel.command("bje settimelapse 3600");
    try {
      Thread.sleep(1000); // the accelerated clock runs an hour ahead
      Calendar at = Calendar.getInstance();
      at.add(Calendar.MINUTE, 30);
      timer.setConfig(tree(node("PERIODICAL_TIMERS"), tree(node("TIMERS"),
          node("LATER", "$START_TIME", new SimpleDateFormat("HH:mm:ss").format(at.getTime())))), "CP-TEST-FACTOR");
      // Reading the time factor must not move the computed start. The start is read before and
      // after, the two values must be equal, and the factor read must be 3600.
      long start = timer.getStartTimeAbs("CP-TEST-FACTOR$LATER");
      assertEquals(3600, ((ConfigManipulator) timer).getTimeFactor());
      assertEquals("the next start after the factor is read", start, timer.getStartTimeAbs("CP-TEST-FACTOR$LATER"));
      timer.removeConfig("CP-TEST-FACTOR");
    } finally {
      Panel.command("bje settimelapse 1");
    }
  }

  @Test
  public void timerRemovedWhileSnoozingStopsSnoozing() throws Exception {
    Vector<String> fired = new Vector<String>();
    ServiceRegistration reg = recordTimers(fired);
    try {
      Calendar at = Calendar.getInstance();
      at.add(Calendar.SECOND, 1);
      String time = new SimpleDateFormat("HH:mm:ss").format(at.getTime());
      PeriodicalTimer timer = Panel.service(PeriodicalTimer.class);
      timer.setConfig(tree(node("PERIODICAL_TIMERS"), tree(node("TIMERS"),
          node("WAKE", "$START_TIME", time, "$SNOOZE_TIME", new Integer(1)))), "CP-TEST-SNOOZE");
      for (int i = 0; i < 50 && !fired.contains("CP-TEST-SNOOZE$WAKE.snooze"); i++) {
        Thread.sleep(100);
      }
      assertTrue(fired.contains("CP-TEST-SNOOZE$WAKE.snooze"));
      timer.removeConfig("CP-TEST-SNOOZE");
      // After removal, 500 ms are allowed for events already under way. The count taken then must
      // not grow over the next 2 seconds.
      Thread.sleep(500);
      int count = fired.size();
      Thread.sleep(2000);
      assertEquals("no snooze after the timer is removed", count, fired.size());
    } finally {
      reg.unregister();
    }
  }

  @Test
  public void sendOnChangeOnlyKeepsTheLastValueOfEachApplication() throws Exception {
    DPCommandProvider dpcp = Panel.service(DPCommandProvider.class);
    RecordingCommunicator first = new RecordingCommunicator("CP-TEST-SOC1");
    RecordingCommunicator second = new RecordingCommunicator("CP-TEST-SOC2");
    for (RecordingCommunicator comm : new RecordingCommunicator[] {first, second}) {
      // Both applications have a DP5 set to send on change only. setConfig with a null tree takes
      // the application name from the communicator's configuration.
      comm.getConfig().getChild("DATA_POINTS").getChild("DP5").setProperty("SEND_ON_CHANGE_ONLY", Boolean.TRUE);
      dpcp.setConfig(null, comm.getConfig().getName(), comm);
    }
    dpcp.runCommand("CP-TEST-SOC1$DP5", Boolean.TRUE);
    dpcp.runCommand("CP-TEST-SOC2$DP5", Boolean.TRUE);
    // Each application sends true once, and both sends must go out. This shows the last value is
    // kept per application, not per data point id.
    assertEquals("[5=true]", first.sent.toString());
    assertEquals("the same data point id of another application", "[5=true]", second.sent.toString());
  }

  @Test
  public void floatValueKeepsItsFractionOnFloatDataPoint() throws Exception {
    String app = "CP-TEST-FLOAT";
    RecordingCommunicator comm = new RecordingCommunicator(app);
    comm.getConfig().setProperty("$DP5_DATATYPE", new Byte((byte) 9));
    DPCommandProvider dpcp = Panel.service(DPCommandProvider.class);
    // DP5 is given type 9 as a Byte, and the logic provider's out type converter is passed in.
    // 21.5f must then be sent as 21.5, not cut to 21.
    dpcp.setConfig(null, app, comm, Panel.service(LogicCommandProvider.class).getOutTypeConverter());
    dpcp.runCommand(app + "$DP5", new Float(21.5f));
    assertEquals("[5=21.5]", comm.sent.toString());
  }

  @Test
  public void logicSchemeSwitchesOutputOfAndFunction() throws Exception {
    String app = "CP-TEST-LOGIC";
    RecordingCommunicator comm = new RecordingCommunicator(app);
    Panel.service(DPCommandProvider.class).setConfig(null, app, comm);
    LogicCommandProvider lcp = Panel.service(LogicCommandProvider.class);
    // AND1 reads DP3 and DP4 and writes OUT8 to DP5; OUT9 has an empty target. With only DP3 true,
    // "5=false" is sent, and once DP4 is true as well, "5=true" is sent.
    lcp.setConfig(tree(node("LOGIC"), tree(node("AND1", "OP", "LOG-AND-1_0"),
        node("INPUTS", "IN0", "$DP3", "IN1", "$DP4"), node("OUTPUTS", "OUT8", "$DP5", "OUT9", ""))), app);
    lcp.runCommand(app + "$DP3", Boolean.TRUE);
    assertTrue("one input on: off", comm.waitSent("5=false"));
    lcp.runCommand(app + "$DP4", Boolean.TRUE);
    assertTrue("both inputs on: on", comm.waitSent("5=true"));
    lcp.removeConfig(app);
  }

  @Test
  public void logicFunctionsChainAcrossLevels() throws Exception {
    String app = "CP-TEST-CHAIN";
    RecordingCommunicator comm = new RecordingCommunicator(app);
    Panel.service(DPCommandProvider.class).setConfig(null, app, comm);
    LogicCommandProvider lcp = Panel.service(LogicCommandProvider.class);
    // ADD1's OUT8 has no data point but feeds GRT1's IN0, with the constant 10 on IN1, and GRT1's
    // OUT2 drives DP5. Trace: 4 + 5 = 9 and 9 > 10 is false, so "5=false" is sent. When DP4
    // becomes 6.5, 4 + 6.5 = 10.5 > 10, so "5=true" is sent, and the adder's value changes from
    // Long 9 to Double 10.5.
    lcp.setConfig(tree(node("LOGIC"),
        tree(node("ADD1", "OP", "LOG-ADDER-1_0"), node("INPUTS", "IN0", "$DP3", "IN1", "$DP4"), node("OUTPUTS", "OUT8", "")),
        tree(node("GRT1", "OP", "LOG-GREATER-1_0"), node("INPUTS", "IN0", "ADD1.OUT8", "IN1", "10"),
            node("OUTPUTS", "OUT2", "$DP5", "OUT3", ""))), app);
    lcp.runCommand(app + "$DP3", new Long(4));
    lcp.runCommand(app + "$DP4", new Long(5));
    // The sum can appear after runCommand returns, so this polls up to 5 seconds for the adder's
    // Long 9.
    for (int i = 0; i < 50 && !new Long(9).equals(lcp.getLogicScheme(app).getValue("ADD1", "OUT8")); i++) {
      Thread.sleep(100);
    }
    assertEquals(new Long(9), lcp.getLogicScheme(app).getValue("ADD1", "OUT8"));
    assertTrue("4 + 5 > 10 is false", comm.sent.contains("5=false") && !comm.sent.contains("5=true"));
    lcp.runCommand(app + "$DP4", new Double(6.5));
    assertTrue("4 + 6.5 > 10", comm.waitSent("5=true"));
    assertEquals(new Double(10.5), lcp.getLogicScheme(app).getValue("ADD1", "OUT8"));
    lcp.removeConfig(app);
  }

  @Test
  public void disabledRuleAndConditionDoNotRun() throws Exception {
    RecordingCommunicator comm = application("CP-TEST-OFF", tree(node("RULES"),
        node("R1", "$CONDITION_TYPE_ID", "DP_CONDITION.DP3", "$COMMAND_TYPE_ID", "SEQUENCE.SEQUENCE0", "$ENABLED", Boolean.FALSE),
        node("R2", "$CONDITION_TYPE_ID", "DP_CONDITION.DP4", "$COMMAND_TYPE_ID", "SEQUENCE.SEQUENCE0")));
    RuleManipulator rules = Panel.service(RuleManipulator.class);
    // R1 is disabled, so no rule is found for DP3. DP4 under another condition type also gives
    // null. Under DP_CONDITION, DP4 gives R2's RuleInfo, which names the sequence as its command.
    assertNull("rule R1 is disabled", rules.getRules("DP_CONDITION", "CP-TEST-OFF$DP3"));
    assertNull("other condition type", rules.getRules("PERIODICAL_TIMER", "CP-TEST-OFF$DP4"));
    assertEquals("CP-TEST-OFF$SEQUENCE0",
        ((com.zalnoren.mbs.service.automation.rule.RuleInfo) rules.getRules("DP_CONDITION", "CP-TEST-OFF$DP4")).getCommandId());
    // Neither value may send anything: R1 is off and DP4's condition is disabled. One second is
    // allowed before the sent list must still be empty.
    comm.arrive(3, Boolean.TRUE);
    comm.arrive(4, Boolean.TRUE); // condition DP4 is disabled
    Thread.sleep(1000);
    assertTrue(comm.sent.isEmpty());
  }

  @Test
  public void timerSkipsItsSkipDays() {
    PeriodicalTimer timer = Panel.service(PeriodicalTimer.class);
    Calendar tomorrow = Calendar.getInstance();
    tomorrow.add(Calendar.DAY_OF_MONTH, 1);
    // The skip day is tomorrow, in dd/MM/yyyy. With today as day D and a start at 00:00, the next
    // run would be D+1 at midnight but must move to D+2 at hour 0.
    String skip = new SimpleDateFormat("dd/MM/yyyy").format(tomorrow.getTime());
    timer.setConfig(tree(node("PERIODICAL_TIMERS"), tree(node("TIMERS"),
        node("NIGHT", "$START_TIME", "00:00", "$SKIP_DAYS", skip),
        node("OFF", "$START_TIME", "00:00", "$ENABLED", Boolean.FALSE))), "CP-TEST-SKIP");
    Calendar next = Calendar.getInstance();
    next.setTimeInMillis(timer.getStartTimeAbs("CP-TEST-SKIP$NIGHT"));
    tomorrow.add(Calendar.DAY_OF_MONTH, 1);
    assertEquals("the day after the skipped day", tomorrow.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR));
    assertEquals(0, next.get(Calendar.HOUR_OF_DAY));
    assertFalse(timer.isEnabled("CP-TEST-SKIP$OFF"));
    // The disabled OFF timer still counts in the list, which holds two timers.
    assertEquals(2, timer.listTimers("CP-TEST-SKIP").length);
    timer.removeConfig("CP-TEST-SKIP");
  }
}
