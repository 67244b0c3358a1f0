/*
 * Stand-in for the maker's automation condition provider interface
 * (com.zalnoren.mbs.service.automation.condition.ConditionProvider), implemented by the project's
 * condition providers. A provider posts an event on
 * "com/zalnoren/mbs/automation/condition/<TYPE>" with the properties condition_type,
 * condition_id and value; the rule engine (com.zalnoren.mbs.service.automation.impl) runs the
 * rules of that condition.
 */
package com.zalnoren.mbs.service.automation.condition;

public interface ConditionProvider {
}
