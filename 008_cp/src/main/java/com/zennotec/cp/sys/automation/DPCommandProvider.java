package com.zennotec.cp.sys.automation;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DPCommunicator;
import com.zalnoren.mbs.service.automation.command.CommandProvider;

/**
 * Command provider for data point commands; identifiers combine an id and a name with SEPARATOR.
 */
public interface DPCommandProvider extends CommandProvider {
	
	//  type is as follows: DP_ADDRESS/DP_NAME
	public final static String COMMAND_TYPE = "DP_COMMAND";

	//    &com/zalnoren/mbs/automation/command/DP_COMMAND 		DP_COMMAND/DP_NAME$DP_VALUE
	public final static String TOPIC = "com/zalnoren/mbs/automation/command/DP_COMMAND";


	/**
	 * The OVERFLOW marker goes with OVERFLOW_TOPIC, which is posted when an out conversion throws
	 * OverflowException.
	 */
	public final static String OVERFLOW = "OVERFLOW";
	
	/**
	 * Response topic when an overflow occurs.
	 */
	public final static String OVERFLOW_TOPIC = "com/zalnoren/mbs/automation/command/OVERFLOW";

	// the separator used to separate ID in the context setting ...
	public final static String SEPARATOR = "$";
	
	// The names of the root XML elements for this type of configuration
	public final static String ROOT_CONFIG_NAME = "DP_COMMANDS";
	
	// The name of the property holding the ID in the database settings
	public final static String XML_NAME = "NAME";

	/**
	 * Binds the configuration node under id to the communicator that carries out its commands.
	 */
	public void setConfig(ConfigNode context, String id, DPCommunicator comm);
	
	
	/**
	 * Set a configuration node for this command provider. 
	 * Do the same as {@link #setConfig(ConfigNode, String, DPCommunicator)} does, 
	 * but register the provided out type converter to be 
	 * used during the translation 'Java to OSGi' on the OUT chain.
	 * @param context
	 * @param id
	 * @param comm
	 * @param outTC
	 */
	public void setConfig(ConfigNode context, String id, DPCommunicator comm, OutTypeConverter outTC);
	
	public void removeConfig(String id);
	
	/**
	 * Resolves the data point name for a command in the context of id.
	 */
	public String getDPName(String id, String command);

	/**
	 * Return the DP value for this command. 
	 * @param key - the key to the DP name
	 * @param type - the requested type
	 * @return the value
	 */
	public Object getDPValue(String key, int type);
	
}
