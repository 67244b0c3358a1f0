package com.zennotec.cp.impl.sys.automation.logic.validator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.ConfigNode;

import org.junit.Test;

/**
 * The validator of logic configurations, as the launcher registers it.
 */
public class ValidatorTest {

  private static ConfigNode node(String name, Object... props) {
    ConfigNode cn = new ConfigNode();
    cn.setName(name);
    for (int i = 0; i < props.length; i += 2) {
      cn.setProperty((String) props[i], props[i + 1]);
    }
    return cn;
  }

  private static ConfigNode tree(ConfigNode parent, ConfigNode... children) {
    for (ConfigNode child : children) {
      parent.addChild(child);
    }
    return parent;
  }

  /**
   * A scheme: condition DP3 feeds input DP5 of an AND function, and a rule joins them.
   */
  private static ConfigNode scheme(String op, String in1, String ruleCondition) {
    return tree(node("CP-LOGIC"), tree(node("CP-AUTOMATION"),
        tree(node("CONDITIONS"), tree(node("DP_CONDITIONS"), node("DP3", "enabled", Boolean.TRUE))),
        tree(node("COMMANDS"), tree(node("LOGIC"), tree(node("AND1", "OP", op),
            node("INPUTS", "IN1", "$DP5", "IN2", in1), node("OUTPUTS", "OUT8", "DP_COMMAND:DP6")))),
        tree(node("RULES"), node("R1", "$CONDITION_TYPE_ID", ruleCondition, "$COMMAND_TYPE_ID", "LOGIC.DP5"))));
  }

  @Test
  public void acceptsValidLogicConfiguration() {
    Validator validator = Panel.service(Validator.class);
    assertTrue(validator.parseGeneralNode(scheme("LOG-AND-1_0", "BIT1:1", "DP_CONDITION.DP3")));
  }

  @Test
  public void refusesBrokenLogicConfiguration() {
    Validator validator = Panel.service(Validator.class);
    assertFalse("unknown operation", validator.parseGeneralNode(scheme("LOG-NOPE-1_0", "BIT1:1", "DP_CONDITION.DP3")));
    assertFalse("rule on a missing condition", validator.parseGeneralNode(scheme("LOG-AND-1_0", "BIT1:1", "DP_CONDITION.DP9")));
    assertFalse("value out of its type's range", validator.parseGeneralNode(scheme("LOG-AND-1_0", "BIT1:7", "DP_CONDITION.DP3")));
    assertFalse("no CP-AUTOMATION node", validator.parseGeneralNode(node("CP-LOGIC")));
  }
}
