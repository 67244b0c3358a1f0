/*
 * Contract for IP conditions whose configuration nodes are set and removed by id. Each id then
 * answers per-condition getters for protocol, port, name, data type, value format, delimiter and
 * preamble or postamble sizes, matching the PROP_ keys.
 */
package com.zennotec.cp.sys.automation;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zalnoren.mbs.service.automation.condition.ConditionProvider;

public interface IPConditionProvider extends ConditionProvider {

	public final static String CONDITION_TYPE = "IP_CONDITION";

	public final static String TOPIC = "com/zalnoren/mbs/automation/condition/IP_CONDITION";

	// The separator used to provide a uniqueness in the sequence context.
	public final static String SEPARATOR = "$";

	/**
	 * Evaluates to "$ENABLED", the separator followed by ENABLED.
	 */
	public final static String XML_ENABLED = SEPARATOR + "ENABLED"; 

	public final static String XML_DATATYPE = "datatype";
	public final static String VALUE = "value";

	// The names of the root XML elements for this type of configuration
	public final static String ROOT_CONFIG_NAME = "IP_CONDITIONS";

	public static final String PROP_PROTOCOL = "PROTOCOL";
	public static final String PROP_PORT = "PORT";
	public static final String PROP_NAME = "NAME";
	public static final String PROP_KNX_DATA_TYPE = "KNX_DATA_TYPE";
	public static final String PROP_VALUE_FORMAT = "VALUE_FORMAT";
	public static final String PROP_DELIMITER_TYPE = "DELIMITER_TYPE";
	public static final String PROP_DELIMITER_BYTES = "DELIMITER_BYTES";
	public static final String PROP_DELIMITER_BLOCK_SIZE = "DELIMITER_BLOCK_SIZE";
	public static final String PROP_PREAMBLE_BLOCK_SIZE = "PREAMBLE_BLOCK_SIZE";
	public static final String PROP_POSTAMBLE_BLOCK_SIZE = "POSTAMBLE_BLOCK_SIZE";

	/**
	 * Same protocol codes as in IPCommandProvider, 1 for TCP and 2 for UDP.
	 */
	public final static int TCP_PROTOCOL = 1;
	public final static int UDP_PROTOCOL = 2;

	/**
	 * Three delimiter kinds numbered 1 to 3, with the same numbering as IPCommandProvider.
	 */
	public final static int NONE_DELIMITER_TYPE = 1;
	public final static int BYTES_DELIMITER_TYPE = 2;
	public final static int BLOCK_SIZE_DELIMITER_TYPE = 3;
	
	/**
	 * Value-format code named in getValueFormat's documentation.
	 */
	public final static int ISO_8859_1 = 127;
	public static final int MAX_LENGHT_ISO_8859_1 = 10000;

	public void setConfig(ConfigNode context, String id);
	
	public void removeConfig(String id);
	
	public int getProtocol(String id);

	public int getPort(String id);

	public int getKNXDataType(String id);

	/**
	 * Returns the value format of the condition.
	 * 
	 * @param id
	 * 
	 * @return the value format, e.g. {@link #ISO_8859_1}
	 */
	public int getValueFormat(String id);

	public String getName(String id);

	public int getDelimiterType(String id);

	public byte[] getDelimiterBytes(String id);
	
	public int getDelimiterBlockSize(String id);

	public int getPreambleByteSize(String id);
	
	public int getPostambleByteSize(String id);

}
