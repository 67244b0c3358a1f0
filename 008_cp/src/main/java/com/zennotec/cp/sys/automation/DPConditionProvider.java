package com.zennotec.cp.sys.automation;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DPCommunicator;
import com.zalnoren.mbs.service.automation.condition.ConditionProvider;

/**
 * Condition provider for data points.
 */
public interface DPConditionProvider extends ConditionProvider {

	// type is as follows: DP_ADDRESS/DP_NAME
	public final static String CONDITION_TYPE = "DP_CONDITION";

	// 	&com/zalnoren/mbs/automation/condition/DP_CONDITION 		DP_CONDITION/DP_ADDR/DP_NAME$DP_VALUE
	//	&com/zalnoren/mbs/automation/condition/DP_CONDITION 		DP_CONDITION/FLOAT/DP_NAME$DP_VALUE
	//	&com/zalnoren/mbs/automation/condition/DP_CONDITION 		DP_CONDITION/INT/DP_NAME$DP_VALUE
	//	&com/zalnoren/mbs/automation/condition/DP_CONDITION 		DP_CONDITION/BOOL/DP_NAME$DP_VALUE
	//	&com/zalnoren/mbs/automation/condition/DP_CONDITION 		DP_CONDITION/TIME/DP_NAME$DP_VALUE
	//	&com/zalnoren/mbs/automation/condition/DP_CONDITION 		DP_CONDITION/DATE/DP_NAME$DP_VALUE
	//	&com/zalnoren/mbs/automation/condition/DP_CONDITION 		DP_CONDITION/STRING/DP_NAME$DP_VALUE
	public final static String TOPIC = "com/zalnoren/mbs/automation/condition/DP_CONDITION";
		
	// The separator used to provide a uniqueness in the sequence context.
	public final static String SEPARATOR = "$";
	
	
	// The names of the root XML elements for this type of configuration
	public final static String ROOT_CONFIG_NAME = "DP_CONDITIONS";
	/**
	 * The leading "$" marks this as a separator-prefixed setting, the same as SEPARATOR plus
	 * "ENABLED".
	 */
	public final static String XML_ENABLED = "$ENABLED";
	public final static String XML_NAME = "NAME";
	public final static String XML_DATATYPE = "datatype";
	public final static String VALUE = "value";
		
	/**
	 * Binds the conditions under id to the communicator that supplies the data point values.
	 */
	public void setConfig(ConfigNode context, String id, DPCommunicator comm);
	
	public void removeConfig(String id);
	
	/**
	 * Return DPName for this condition (without any XML specific adjustment). 
	 * Can be used by the COMMAND provider to chain to 
	 * the get value mechanism of the user interface.
	 * @param id - the id of the requested DPName (from side of the system)
	 * @param conditionName - the name of the condition
	 * @return the DP name
	 */
	public String getDPName(String id, String conditionName);

	/**
	 * Return the DP value for this condition. 
	 * @param key - the key to the DP name
	 * @param type - the requested type
	 * @return the value
	 */
	public Object getDPValue(String key, int type);
}
