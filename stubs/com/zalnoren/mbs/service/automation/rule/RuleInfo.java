/*
 * Stand-in for the maker's automation rule description
 * (com.zalnoren.mbs.service.automation.rule.RuleInfo): a rule runs the command
 * (commandType, commandId) when the condition (conditionType, conditionId) fires.
 */
package com.zalnoren.mbs.service.automation.rule;

public interface RuleInfo {

	public String getConditionType();

	public String getConditionId();

	public String getCommandType();

	public String getCommandId();

	public boolean isActive();
}
