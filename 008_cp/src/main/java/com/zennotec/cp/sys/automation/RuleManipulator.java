package com.zennotec.cp.sys.automation;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zalnoren.mbs.service.automation.rule.spi.RuleStore;

/**
 * Rule store whose configuration is held as nodes.
 */
public interface RuleManipulator extends RuleStore, ConfigManipulator {
	// The names of the root XML elements for this type of configuration
	public final static String ROOT_CONFIG_NAME = "RULES";
	
	/** 
	 * Set a new configuration node for a rule. 
	 * Include here the situation, when current node 
	 * (with the same id and within the same context) should be overwritten.
	 * @param node - the configuration object, containing the rule (if the rule would need one)
	 * @param id
	 * @param continuous - should the rule apply 
	 * changes directly to the database be cached, or not.
	 */
	public void setConfig(ConfigNode node, String id, boolean continuous);

}
