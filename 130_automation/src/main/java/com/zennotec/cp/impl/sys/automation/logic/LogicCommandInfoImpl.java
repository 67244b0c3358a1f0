/*
 * Holds one command produced by a logic scheme: a command string, the value to send with it, a
 * changed flag and an output value type. LogicCommandProviderImpl.executeCommand splits the
 * command on commas and runs each part with this same value.
 */
package com.zennotec.cp.impl.sys.automation.logic;

import com.zennotec.cp.sys.automation.logic.LogicCommandInfo;

/**
 * @see com.zennotec.cp.sys.automation.logic.LogicCommandInfo
 */
public class LogicCommandInfoImpl implements LogicCommandInfo {
  Object value;//value to be used in the command
  String command;//command to be executed
  /**
   * A new instance counts as changed unless the three-argument constructor passes false.
   */
  boolean isChanged = true;

  /**
   * Type of the output value; -1 when not set.
   */
  private int outputValueType = -1;

  private String functionId;

  /**
   * Leaves command null, so setCommand must be called before executeCommand tokenizes it.
   */
  public LogicCommandInfoImpl() { }
  public LogicCommandInfoImpl(Object value, String command, boolean isChanged) {
    this.value = value;
    this.command = command;
    this.isChanged = isChanged;
  }
  public Object getValue() { return value; }
  public void setValue(Object value) { this.value = value; }
  public boolean isChanged() { return isChanged; }
  public void setChanged(boolean isChanged) { this.isChanged = isChanged; }
  public String getCommand() { return command; }
  public void setCommand(String command) { this.command = command; }

  public int getOutputValueType() {
    return outputValueType;
  }

  public void setOutputValueType(int dpType) {
    this.outputValueType = dpType;
  }

  public String getFunctionId() {
    return functionId;
  }
}
