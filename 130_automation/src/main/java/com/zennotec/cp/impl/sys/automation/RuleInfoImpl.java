package com.zennotec.cp.impl.sys.automation;

import com.zalnoren.mbs.service.automation.rule.RuleInfo;

/**
 * Plain holder for a rule's condition and command identifiers; it keeps no active state.
 */
public class RuleInfoImpl implements RuleInfo {

  /**
   * A unique event type of the event source.
   */
  protected String conditionType;

  /**
   * A unique event id of the event source.
   */
  protected String conditionId;

  /**
   * A unique command type of the event source.
   */
  protected String commandType;

  /**
   * A unique command id of the event source.
   */
  protected String commandId;

  /**
   * The id of the rule
   */
  protected String ruleId;

  /**
   * Constructor without parameters
   */
  public RuleInfoImpl() {
    super();
  }

  /**
   * This method returns a unique command id of the event source.
   * @return    a unique command id of the event source.
   */
  public String getCommandId() {
    return this.commandId;
  }

  /**
   * This method returns a unique command type of the event source.
   * @return    a unique command type of the event source.
   */
  public String getCommandType() {
    return this.commandType;
  }

  /**
   * This method returns a unique event id of the event source.
   * @return    a unique event id of the event source.
   */
  public String getConditionId() {
    return this.conditionId;
  }

  /**
   * This method returns a unique event type of the event source.
   * @return    a unique event type of the event source.
   */
  public String getConditionType() {
    return this.conditionType;
  }

  /**
   * This method always returns true; the Rule isActive attribute
   * is hardcoded to true.
   * @return         a true value.
   */
  public boolean isActive() {
    // Always true, whatever was passed to setActive.
    return true;
  }

  /**
   * This method returns a rule as human readable string.
   * @return   a rule as string.
   */
  public String toString(){
    // Output order is condition type, condition id, command type, command id; null fields appear
    // as "null".
    StringBuffer sb = new StringBuffer();
    sb.append("[")
      .append(this.conditionType).append(",")
      .append(this.conditionId).append(", ")
      .append(this.commandType).append(", ")
      .append(this.commandId).append("]");
    return sb.toString();
  }

  /**
   * This method sets a unique command id of the event source.
   * @param   commandId    a unique command id of the event source.
   */
  public void setCommandId(String commandId) {
    this.commandId = commandId;
  }

  /**
   * This method sets a unique command type of the event source.
   * @param   commandType    a unique command type of the event source.
   */
  public void setCommandType(String commandType) {
    this.commandType = commandType;
  }

  /**
   * This method sets a unique event id of the event source.
   * @param   conditionId    a unique event id of the event source.
   */
  public void setConditionId(String conditionId) {
    this.conditionId = conditionId;
  }

  /**
   * This method sets event type of the event source.
   * @param   conditionType    a unique event type of the event source.
   */
  public void setConditionType(String conditionType) {
    this.conditionType = conditionType;
  }

  /**
   * The Rule isActive attribute is not supported, so the given value is ignored.
   * @param   isActive    true for enabled rule or false for disabled rule.
   */
  public void setActive(boolean isActive) {
  }

  /**
   * This method sets the rule id.
   */
  public void setRuleId(String ruleId) {
    this.ruleId = ruleId;
  }
}
