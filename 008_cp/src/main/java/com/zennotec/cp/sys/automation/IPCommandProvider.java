package com.zennotec.cp.sys.automation;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zalnoren.mbs.service.automation.command.CommandProvider;

/**
 * Command provider for IP connections; the PROP_ names are configuration keys and the int
 * constants are the values they may take.
 */
public interface IPCommandProvider extends CommandProvider {
	
	public final static String COMMAND_TYPE = "IP_COMMAND";

	// 	&com/zalnoren/mbs/automation/condition/IP_COMMAND 	  IP_COMMAND/NAME_IN_CONFIG
	public final static String TOPIC = "com/zalnoren/mbs/automation/condition/IP_COMMAND";
	// The separator used to provide a uniqueness in the sequence context.
	public final static String SEPARATOR = "$";
	
	/**
	 * Overflow and error responses are published on separate command topics.
	 */
	public final static String OVERFLOW = "OVERFLOW";
	/**
	 * Response topic when an overflow occurs.
	 */
	public final static String OVERFLOW_TOPIC = "com/zalnoren/mbs/automation/command/OVERFLOW";
	public final static String ERROR = "ERROR";
	public final static String ERROR_TOPIC = "com/zalnoren/mbs/automation/command/ERROR";
	
	// The indicator of dependency on the external condition
	public final static String XML_ENABLED = SEPARATOR + "ENABLED"; 

	// The names of the root XML elements for this type of configuration
	public final static String ROOT_CONFIG_NAME = "IP_COMMAND";

	public static final String PROP_PROTOCOL = "PROTOCOL";
	public static final String PROP_PORT = "PORT";
	public static final String PROP_IP_ADDRESS = "IP_ADDRESS";
	public static final String PROP_CLOSE_CONNECTION = "CLOSE_CONNECTION";
	public static final String PROP_NAME = "NAME";
	public static final String PROP_KNX_DATA_TYPE = "KNX_DATA_TYPE";
	public static final String PROP_VALUE_FORMAT = "VALUE_FORMAT";
	public static final String PROP_DELIMITER_BYTES = "DELIMITER_BYTES";
	public static final String PROP_DELIMITER_BLOCK_SIZE = "DELIMITER_BLOCK_SIZE";
	public static final String PROP_PREAMBLE = "PREAMBLE";
	public static final String PROP_POSTAMBLE = "POSTAMBLE";
	
	/**
	 * Values returned by getProtocol.
	 */
	public final static int TCP_PROTOCOL = 1;
	public final static int UDP_PROTOCOL = 2;

	/**
	 * Ways to delimit a message: none, a byte sequence, or a fixed block size.
	 */
	public final static int NONE_DELIMITER_TYPE = 1;
	public final static int BYTES_DELIMITER_TYPE = 2;
	public final static int BLOCK_SIZE_DELIMITER_TYPE = 3;
	
	/**
	 * Value format code returned by getValueFormat; the number is a code and not a length.
	 */
	public final static int ISO_8859_1 = 127;
	
	public void setConfig(ConfigNode context, String id);
	
	public void removeConfig(String id);
	
	public int getProtocol(String id);

	public int getPort(String id);

	public String getIPAddress(String id);

	public int getKNXDataType(String id);

	/**
	 * Returns the value format of the command.
	 * 
	 * @param id
	 * 
	 * @return the value format, e.g. {@link #ISO_8859_1}
	 */
	public int getValueFormat(String id);

	public String getName(String id);

	public byte[]  getDelimiterBytes(String id);
	
	public int getDelimiterBlockSize(String id);

	/**
	 * Raw bytes sent before and after the payload.
	 */
	public byte[] getPreamble(String id);
	
	public byte[] getPostamble(String id);

	public boolean isCloseConnection(String id);
}
