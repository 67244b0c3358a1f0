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
import com.zennotec.cp.sys.automation.logic.LogicCommandProvider;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;

import org.junit.After;
import org.junit.Test;

/**
 * The logic view's handler (CP-LOGIC, 045) as the launcher starts it: the schemes of its
 * configuration run in the automation engine, and their statistics are reported and reset.
 */
public class LogicTest {

  @After
  public void clear() {
    ((CPConfigurable) Panel.service(LogicHandler.class)).setConfig(null);
  }

  /** CP-LOGIC with the scheme "Heating": an AND of DP3 and DP4 switching DP5. */
  public static LogicHandler configure() {
    ConfigNode dps = node("DATA_POINTS");
    for (int i = 3; i <= 5; i++) {
      dps.addChild(node("DP" + i, "$ADDR0", "knx://1/3/" + i, "$FLAGS", Integer.valueOf(0x04 | 0x10 | 0x40 | 0x03)));
    }
    ConfigNode logic = tree(node("LOGIC"), tree(node("AND1", "OP", "LOG-AND-1_0"),
        node("INPUTS", "IN0", "$DP3", "IN1", "$DP4"), node("OUTPUTS", "OUT8", "$DP5", "OUT9", "")));
    ConfigNode scheme = tree(node("Heating", "$DP3_DATATYPE", Byte.valueOf((byte) 1), "$DP4_DATATYPE", Byte.valueOf((byte) 1),
        "$DP5_DATATYPE", Byte.valueOf((byte) 1)), dps, tree(node("CP-AUTOMATION"), tree(node("COMMANDS"), logic)));
    LogicHandler handler = Panel.service(LogicHandler.class);
    assertNotNull("the logic handler is registered", handler);
    ((CPConfigurable) handler).setConfig(tree(node("CP-LOGIC"), scheme));
    return handler;
  }

  static Scheme heating(LogicProvider provider) {
    for (Scheme scheme : provider.getLogicSchemes()) {
      if (scheme.getName().equals("CP-LOGIC#Heating")) {
        return scheme;
      }
    }
    throw new AssertionError("no scheme CP-LOGIC#Heating");
  }

  static String statistic(LogicProvider provider, Scheme scheme, int row) {
    StatisticPair[] statistics = provider.getStatistics(scheme);
    return statistics[row].getValue();
  }

  @Test
  public void theHandlerReportsASchemesStatisticsAndResetsThem() throws Exception {
    LogicProvider provider = configure().getLogicProvider();
    Scheme scheme = heating(provider);
    assertEquals("CP-LOGIC#Heating", statistic(provider, scheme, 0));
    assertEquals("1", statistic(provider, scheme, 1)); // one operator

    Panel.service(LogicCommandProvider.class).runCommand("CP-LOGIC#Heating$DP3", Boolean.TRUE);
    for (int i = 0; i < 50 && statistic(provider, scheme, 3).equals("0"); i++) {
      Thread.sleep(100);
    }
    assertTrue("executed", Integer.parseInt(statistic(provider, scheme, 3)) > 0);
    provider.resetStatistics(scheme);
    assertEquals("0", statistic(provider, scheme, 3));
    assertEquals("-/-", statistic(provider, scheme, 4)); // no last execution
  }
}
