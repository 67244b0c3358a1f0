/*
 * Tests the launcher's logic-configuration validator by building small configuration trees and
 * checking whether parseGeneralNode accepts them. A helper builds one scheme whose operation,
 * second input value and rule condition vary. A valid baseline is then broken in one place at a
 * time.
 */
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

  /**
   * Properties come as alternating name and value pairs; an odd count makes props[i + 1] throw
   * ArrayIndexOutOfBoundsException.
   */
  private static ConfigNode node(String name, Object... props) {
    ConfigNode cn = new ConfigNode();
    cn.setName(name);
    for (int i = 0; i < props.length; i += 2) {
      cn.setProperty((String) props[i], props[i + 1]);
    }
    return cn;
  }

  /**
   * Children are added in the given order and the parent is returned, so trees can be nested in
   * one expression.
   */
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
    // Layout: CP-LOGIC holds CP-AUTOMATION with CONDITIONS, COMMANDS and RULES; the second input
    // is a "TYPE:value" string and the rule names its condition as group.id.
    return tree(node("CP-LOGIC"), tree(node("CP-AUTOMATION"),
        tree(node("CONDITIONS"), tree(node("DP_CONDITIONS"), node("DP3", "enabled", Boolean.TRUE))),
        tree(node("COMMANDS"), tree(node("LOGIC"), tree(node("AND1", "OP", op),
            node("INPUTS", "IN1", "$DP5", "IN2", in1), node("OUTPUTS", "OUT8", "DP_COMMAND:DP6")))),
        tree(node("RULES"), node("R1", "$CONDITION_TYPE_ID", ruleCondition, "$COMMAND_TYPE_ID", "LOGIC.DP5"))));
  }

  @Test
  public void acceptsValidLogicConfiguration() {
    Validator validator = Panel.service(Validator.class);
    // The baseline that every refused case below differs from in one place.
    assertTrue(validator.parseGeneralNode(scheme("LOG-AND-1_0", "BIT1:1", "DP_CONDITION.DP3")));
    assertTrue("signed 2-byte", validator.parseGeneralNode(scheme("LOG-AND-1_0", "SIGNED_2B:-300", "DP_CONDITION.DP3")));
    assertTrue("fractional 2-byte float", validator.parseGeneralNode(scheme("LOG-AND-1_0", "FLOAT_2B:21.5", "DP_CONDITION.DP3")));
    assertTrue("4-byte float", validator.parseGeneralNode(scheme("LOG-AND-1_0", "FLOAT_4B:0.5", "DP_CONDITION.DP3")));
    assertTrue("text", validator.parseGeneralNode(scheme("LOG-AND-1_0", "TEXT_14B:kitchen", "DP_CONDITION.DP3")));
    // 200 lies above the signed byte range but inside the unsigned one, so it must pass.
    assertTrue("unsigned 1-byte above 127", validator.parseGeneralNode(scheme("LOG-AND-1_0", "UNSIGNED_1B:200", "DP_CONDITION.DP3")));
  }

  @Test
  public void refusesBrokenLogicConfiguration() {
    Validator validator = Panel.service(Validator.class);
    assertFalse("unknown operation", validator.parseGeneralNode(scheme("LOG-NOPE-1_0", "BIT1:1", "DP_CONDITION.DP3")));
    // Only DP3 is defined as a condition, so a rule on DP9 points at nothing.
    assertFalse("rule on a missing condition", validator.parseGeneralNode(scheme("LOG-AND-1_0", "BIT1:1", "DP_CONDITION.DP9")));
    // A one-bit value can only be 0 or 1, so 7 is out of range.
    assertFalse("value out of its type's range", validator.parseGeneralNode(scheme("LOG-AND-1_0", "BIT1:7", "DP_CONDITION.DP3")));
    assertFalse("rule condition without a dot", validator.parseGeneralNode(scheme("LOG-AND-1_0", "BIT1:1", "DP3")));
    // A bare root without the CP-AUTOMATION child must be refused, not fail with an exception.
    assertFalse("no CP-AUTOMATION node", validator.parseGeneralNode(node("CP-LOGIC")));
  }
}
