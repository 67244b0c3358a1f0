/*
 * Stand-in for the maker's automation rule store interface
 * (com.zalnoren.mbs.service.automation.rule.spi.RuleStore), implemented by the project's rule
 * manipulator; the rule engine asks it for the rules of a fired condition.
 */
package com.zalnoren.mbs.service.automation.rule.spi;

import com.zalnoren.mbs.service.automation.rule.RuleInfo;

public interface RuleStore {

	/**
	 * The rules of the condition: null, a single RuleInfo or a java.util.Vector of RuleInfo. A
	 * null condType or condId matches any.
	 */
	public Object getRules(String condType, String condId);

	/**
	 * The rule with the given unique id ("appUniqId$ruleId").
	 */
	public RuleInfo getRule(String ruleId);
}
