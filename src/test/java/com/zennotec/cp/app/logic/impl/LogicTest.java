/*
 * Runs logic schemes through the panel's logic handler and checks their effect on the bus.
 * configure builds a CP-LOGIC tree with one scheme, "Heating". The scheme's data points DP3..DP5
 * sit on group addresses ga+3..ga+5, and its automation turns DP3 and DP4 into conditions that
 * rules route to one logic function. eib registers the same three addresses as bus functions
 * through a bje command. Tests write inputs with "bje ga ... -value" and poll DP5's address for
 * the expected text, while heating and statistic read the scheme's statistics rows by index.
 */
package com.zennotec.cp.app.logic.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.zennotec.cp.app.alarmclock.impl.AlarmClockTest.node;
import static com.zennotec.cp.app.alarmclock.impl.AlarmClockTest.tree;

import com.zennotec.cp.app.logic.LogicHandler;
import com.zennotec.cp.app.logic.LogicProvider;
import com.zennotec.cp.app.logic.data.Scheme;
import com.zennotec.cp.app.logic.data.StatisticPair;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;

import org.junit.After;
import org.junit.Test;
import test.bje.cp.tool.ConfigToolTest;

/**
 * The logic view's handler (CP-LOGIC, 045) as the launcher starts it: the schemes of its
 * configuration run in the automation engine, and their statistics are reported and reset.
 */
public class LogicTest {

  /**
   * Sets the handler's configuration to null after each test, dropping the scheme the test
   * installed before the next test configures its own.
   */
  @After
  public void clear() {
    ((CPConfigurable) Panel.service(LogicHandler.class)).setConfig(null);
  }

  /**
   * CP-LOGIC with the scheme "Heating": an AND of DP3 and DP4 switching DP5; the values of DP3 and
   * DP4 are its conditions, and its rules hand them to the gate's inputs.
   */
  public static LogicHandler configure() {
    // Addresses "1/3/" and datatype 1 pair with the UINT1 / 1.001 functions that the tests
    // register through eib("1/3/", ...). OUT9 is left with an empty binding.
    return configure("1/3/", tree(node("AND1", "OP", "LOG-AND-1_0"), node("INPUTS", "IN0", "$DP3", "IN1", "$DP4"),
        node("OUTPUTS", "OUT8", "$DP5", "OUT9", "")), (byte) 1);
  }

  /** The scheme "Heating" with the one function given, its data points DP3 .. DP5 at ga 3 .. 5 of the datatype given. */
  static LogicHandler configure(String ga, ConfigNode function, byte datatype) {
    ConfigNode dps = node("DATA_POINTS");
    for (int i = 3; i <= 5; i++) {
      dps.addChild(node("DP" + i, "$ADDR0", "knx://" + ga + i, "$FLAGS", Integer.valueOf(0x04 | 0x10 | 0x40 | 0x03)));
    }
    // The given function sits under LOGIC, which the scheme places under COMMANDS beside the
    // conditions and the rules.
    ConfigNode logic = tree(node("LOGIC"), function);
    ConfigNode conditions = tree(node("CONDITIONS"), tree(node("DP_CONDITIONS"), node("DP3"), node("DP4")));
    ConfigNode rules = tree(node("RULES"), node("R3", "$CONDITION_TYPE_ID", "DP_CONDITION.DP3", "$COMMAND_TYPE_ID", "LOGIC.DP3"),
        node("R4", "$CONDITION_TYPE_ID", "DP_CONDITION.DP4", "$COMMAND_TYPE_ID", "LOGIC.DP4"));
    ConfigNode scheme = tree(node("Heating", "$DP3_DATATYPE", Byte.valueOf(datatype), "$DP4_DATATYPE", Byte.valueOf(datatype),
        "$DP5_DATATYPE", Byte.valueOf(datatype)), dps, tree(node("CP-AUTOMATION"), conditions, tree(node("COMMANDS"), logic), rules));
    LogicHandler handler = Panel.service(LogicHandler.class);
    assertNotNull("the logic handler is registered", handler);
    ((CPConfigurable) handler).setConfig(tree(node("CP-LOGIC"), scheme));
    return handler;
  }

  static Scheme heating(LogicProvider provider) {
    // Searches linearly for the name the provider reports, the root node and the scheme name
    // joined by '#'. If it is absent, the AssertionError ends the test with a message.
    for (Scheme scheme : provider.getLogicSchemes()) {
      if (scheme.getName().equals("CP-LOGIC#Heating")) {
        return scheme;
      }
    }
    throw new AssertionError("no scheme CP-LOGIC#Heating");
  }

  static String statistic(LogicProvider provider, Scheme scheme, int row) {
    // Rows are read by position: the tests use 0 for the scheme name, 1 for the operator count, 3
    // for the execution count and 4 for the last execution. An index past the end throws
    // ArrayIndexOutOfBoundsException.
    StatisticPair[] statistics = provider.getStatistics(scheme);
    return statistics[row].getValue();
  }

  static boolean output(boolean on) throws Exception {
    String value = "value:" + on;
    // Polls up to 50 times at 100 ms, about five seconds, for "value:true" or "value:false". The
    // final read makes a timeout return false. It only fits schemes built on "1/3/".
    for (int i = 0; i < 50 && !Panel.command("bje ga 1/3/5").contains(value); i++) {
      Thread.sleep(100);
    }
    return Panel.command("bje ga 1/3/5").contains(value);
  }

  @Test
  public void theGateFollowsItsBusInputsAndTheHandlerCountsAndResetsItsExecutions() throws Exception {
    LogicProvider provider = configure().getLogicProvider();
    eib("1/3/", "UINT1", "1.001");
    Scheme scheme = heating(provider);
    assertEquals("CP-LOGIC#Heating", statistic(provider, scheme, 0));
    assertEquals("1", statistic(provider, scheme, 1)); // one operator

    // With both inputs true the AND sets DP5 true; clearing DP4 then sets it false.
    Panel.command("bje ga 1/3/3 -value true");
    Panel.command("bje ga 1/3/4 -value true");
    assertTrue("both inputs on", output(true));
    Panel.command("bje ga 1/3/4 -value false");
    assertTrue("one input off", output(false));
    // Only a positive count is required, not an exact number of executions.
    assertTrue("executed", Integer.parseInt(statistic(provider, scheme, 3)) > 0);
    provider.resetStatistics(scheme);
    assertEquals("0", statistic(provider, scheme, 3));
    assertEquals("-/-", statistic(provider, scheme, 4)); // no last execution
  }

  /** The group addresses ga 3 .. 5 of the bus type and function given. */
  static void eib(String ga, String type, String function) throws Exception {
    // Builds one CP-EIB document with a config for each address ga+3..ga+5, holding $TYPE and
    // $FUNCTION as strings. For example, eib("1/3/", "UINT1", "1.001") gives entries 1/3/3, 1/3/4
    // and 1/3/5, which are loaded through a temporary file.
    String eib = "<config name='CP-EIB'>";
    for (int i = 3; i <= 5; i++) {
      eib += "<config name='" + ga + i + "'><property key='$TYPE' value='" + type + "' type='string'/><property key='$FUNCTION' value='" + function + "' type='string'/></config>";
    }
    Panel.command("bje update CP-EIB -1 -f " + ConfigToolTest.file("logic-eib.xml", eib + "</config>"));
  }

  static String value(String ga, String expected) throws Exception {
    // Uses the same polling as output, for DP5 under any ga. It returns the last reply rather than
    // a boolean, so callers test it with contains again.
    for (int i = 0; i < 50 && !Panel.command("bje ga " + ga + 5).contains(expected); i++) {
      Thread.sleep(100);
    }
    return Panel.command("bje ga " + ga + 5);
  }

  @Test
  public void aCosineInRadiansAndAMeanGiveTheirValueAsA2ByteFloat() throws Exception {
    eib("1/4/", "UINT16", "9.001");
    configure("1/4/", tree(node("COS1", "OP", "LOG-COSINE-1_0", "ANGLE_TYPE", Integer.valueOf(2)), node("INPUTS", "IN0", "$DP3"),
        node("OUTPUTS", "OUT1", "$DP5")), (byte) 9);
    Panel.command("bje ga 1/4/3 -value 810");
    assertTrue("cos(810 rad) = 0.86 as a 2-byte float", value("1/4/", "bytes:{0, 86}").contains("bytes:{0, 86}"));
    // Reconfiguring replaces the cosine with a mean over DP3 and DP4 on the same addresses and
    // datatype.
    configure("1/4/", tree(node("MEAN1", "OP", "LOG-MEAN-1_0", "INPUT_COUNT", Integer.valueOf(2)), node("INPUTS", "IN0", "$DP3", "IN1", "$DP4"),
        node("OUTPUTS", "OUT8", "$DP5")), (byte) 9);
    Panel.command("bje ga 1/4/3 -value 4");
    assertTrue("(4 + nothing on 1/4/4) / 2 = 2.00 as a 2-byte float", value("1/4/", "bytes:{0, -56}").contains("bytes:{0, -56}"));
  }

  @Test
  public void theStringMatcherClearsItsErrorOnceTheFilterIsValidAgain() throws Exception {
    // OUT12 alone is bound, to DP5. Datatype 13 pairs with the MAXDATA / 16.000 functions
    // registered next.
    configure("1/6/", tree(node("SM1", "OP", "LOG-SMATCHER-1_0", "FILTER_STRING", "(textinput<compare_1>)"),
        node("INPUTS", "IN0", "$DP3", "IN1", "$DP4"), node("OUTPUTS", "OUT10", "", "OUT11", "", "OUT12", "$DP5")), (byte) 13);
    eib("1/6/", "MAXDATA", "16.000");
    Panel.command("bje ga 1/6/3 -value abc");
    Panel.command("bje ga 1/6/4 -value x");
    assertTrue("no valid filter: error", value("1/6/", "value:true").contains("value:true"));
    Panel.command("bje ga 1/6/4 -value =abc");
    assertTrue("a valid filter again: no error", value("1/6/", "value:false").contains("value:false"));
  }

  @Test
  public void aSchemeWithoutAutomationLeavesTheLaterSchemesRunning() throws Exception {
    CPConfigurable handler = (CPConfigurable) configure();
    ConfigNode heating = handler.getConfig().getChild("Heating");
    // The new configuration puts an "Empty" scheme with no children before the Heating node taken
    // from configure's tree.
    handler.setConfig(tree(node("CP-LOGIC"), node("Empty"), heating));
    eib("1/3/", "UINT1", "1.001");
    Panel.command("bje ga 1/3/4 -value false");
    assertTrue("one input off", output(false));
    Panel.command("bje ga 1/3/3 -value true");
    Panel.command("bje ga 1/3/4 -value true");
    assertTrue("the scheme after the empty one runs", output(true));
  }

  @Test
  public void theGateStillFollowsItsInputsWhenSwitchedOffDuringAnEvaluation() throws Exception {
    LogicProvider provider = configure().getLogicProvider();
    eib("1/3/", "UINT1", "1.001");
    Panel.command("bje ga 1/3/4 -value false");
    assertTrue("one input off", output(false));
    Scheme scheme = heating(provider);
    scheme.setActive(true); // as the settings screen does: a later activation evaluates the scheme
    // Waits up to 2000 sleeps of 1 ms for the execution count to reach "1" before switching the
    // scheme off.
    for (int i = 0; i < 2000 && !statistic(provider, scheme, 3).equals("1"); i++) {
      Thread.sleep(1);
    }
    scheme.setActive(false); // while the engine pauses after that evaluation
    Thread.sleep(300);
    scheme.setActive(true);
    Panel.command("bje ga 1/3/3 -value true");
    Panel.command("bje ga 1/3/4 -value true");
    assertTrue("both inputs on after the scheme is on again", output(true));
  }
}
