/*
 * Abstract base for one configured IP listener that runs as a Runnable; subclasses supply run and
 * release. Each setting is read from the server's config node on every call, with defaults for
 * most properties and an IllegalArgumentException for a missing PORT or an out-of-range value.
 * Received bytes go through postData and failures through postError, and both post through the
 * owning provider with condition ids of the form appId$nodeName.
 */
package com.zennotec.cp.impl.sys.automation;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DPConvert;

import java.util.StringTokenizer;

public abstract class IPServer implements Runnable {

	protected String appId;
	protected boolean listening;
	protected IPConditionProviderImpl ipcp;
	protected ConfigNode cnServer;

	public IPServer(String appId, IPConditionProviderImpl cp, ConfigNode connectionConfig) {
		this.appId = appId;
		this.cnServer = connectionConfig;
		this.ipcp = cp;
	}

	public abstract void run();

	protected abstract void release();

	public String getId() {
		return cnServer.getName();
	}

	/**
	 * Posts value TRUE with datatype 1 under a separate id, appId$IP plus 10000 plus the node
	 * name's last number; a name without digits, such as "srv", gives IP10000.
	 */
	public void postError(Exception e) {
		String id = getId();
		// Scans back from the end for the last run of digits; the number is read from that run
		// only.
		int i=id.length()-1;
		while(i>=0 && (id.charAt(i) < '0' || id.charAt(i) > '9')) i--;
		int end = i+1;
		while(i>=0 && id.charAt(i) >= '0' && id.charAt(i) <= '9') i--;
		// end stays 0 only when the first scan ran past the start without finding a digit.
		boolean hasDigit = end > 0;

		int errorNum = 10000;
		if (hasDigit) {
			// The substring covers the whole last digit run, so "srv12" yields 12 and errorNum 10012;
			// trailing letters after the digits are ignored.
			int num = Integer.parseInt(id.substring(i+1, end));
			errorNum += num;
		}

		id = "IP"+errorNum;
		String conditionId = appId+"$"+id;
		ipcp.postEvent(conditionId, new Integer(1), Boolean.TRUE);

		if (Logger.isDebugOn())
			Logger.error("conditionId= "+conditionId+" post ERROR! ", e);
	}

	/**
	 * A missing PROTOCOL means 2; the values 1 and 2 are accepted and any other value throws.
	 */
	public int getProtocol() {
		int protocol = 2;
		Number n = (Number)cnServer.getProperty("PROTOCOL");
		if (n != null) {
			int prot = n.intValue();
			switch(prot) {
			case 1:
			case 2: protocol = prot; break;
			default:
				throw new IllegalArgumentException("Unsupported protocol of config node: "+cnServer.getName());
			}
		}
		return protocol;
	}

	/**
	 * PORT has no default; a node without it throws.
	 */
	public int getPort() {
		Number n = (Number)cnServer.getProperty("PORT");
		if (n!=null)
			return n.intValue();

		throw new IllegalArgumentException("The config node: "+cnServer.getName()+" does't contain "+"PORT"+" property!");
	}

	public int getKNXDataType() {
		Number n = (Number)cnServer.getProperty("KNX_DATA_TYPE");
		if (n!=null)
			return n.intValue();
		// 127 is the same value postData checks to treat incoming bytes as text.
		return 127;
	}

	public int getValueFormat() {
		Number n = (Number)cnServer.getProperty("VALUE_FORMAT");
		if (n!=null)
			return n.intValue();
		return 1;
	}

	public String getName() {
		return (String)cnServer.getProperty("NAME");
	}

	public int getDelimiterType() {
		// Defaults to 1 when the property is absent; only 1, 2 and 3 are accepted.
		int delimeterType = 1;
		Number n = (Number)cnServer.getProperty("DELIMITER_TYPE");
		if (n!=null) {
			int iProp = n.intValue();
			switch(iProp) {
			case 1:
			case 2:
			case 3:
				delimeterType = iProp;
			break;
			default:
				throw new IllegalArgumentException("Unsupported delimiter type: "+iProp+" of config node: "+cnServer.getName());
			}
		}

		return delimeterType;
	}

	public byte[] getDelimiterBytes() {
		String prop = (String)cnServer.getProperty("DELIMITER_BYTES");
		if (prop != null) {
			StringTokenizer st = new StringTokenizer(prop, ",");
			int number = st.countTokens();
			byte[] result = new byte[number];
			for(int i=0; i<number; i++) {
				String shortStr = st.nextToken().trim();
				// Short.decode accepts decimal, 0x hex or leading-zero octal, and byteValue keeps
				// the low 8 bits, so "0x0D, 255" becomes {13, -1}.
				result[i] = Short.decode(shortStr).byteValue();
			}
			return result;
		}
		return null;
	}

	public int getDelimiterBlockSize() {
		Number n = (Number)cnServer.getProperty("DELIMITER_BLOCK_SIZE");
		if (n!=null)
			return n.intValue();
		return 0;
	}

	public int getPreambleByteSize() {
		Number n = (Number)cnServer.getProperty("PREAMBLE_BLOCK_SIZE");
		if (n!=null)
			return n.intValue();
		return 0;
	}

	public int getPostambleByteSize() {
		Number n = (Number)cnServer.getProperty("POSTAMBLE_BLOCK_SIZE");
		if (n!=null)
			return n.intValue();
		return 0;
	}

	/**
	 * Maps a data type number to its payload length, for example 9 gives 2 bytes; an unlisted type
	 * throws.
	 */
	protected int getDataByteCount(int knxType) {
		int bytes = 0;
		switch(knxType) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				bytes = 1;
				break;
			case 7:
			case 8:
			case 9:
				bytes = 2;
				break;
			case 10:
			case 11:
			case 12:
			case 16:
				bytes = 4;
				break;
			case 13:
				bytes = 14;
				break;
			case 14:
			case 15:
				bytes = 3;
				break;
			default:
				throw new IllegalArgumentException("Unsupported KNX data type: "+knxType);
		}
		return bytes;
	}

	protected void postData(byte[] rawData) {
		int dataType = getKNXDataType();
		Object data;
		// 127 = plain text data
		if (dataType == 127) {
			// last character can be skipped
			data = new String(rawData, 0, rawData.length-1);
		}else {
			int valueFormat = getValueFormat();
			// Non-text types are decoded by DPConvert using VALUE_FORMAT, which defaults to 1.
			data = DPConvert.convertFromBytes(dataType, valueFormat, rawData);
		}
		// The id has the appId$nodeName form that the provider's getters split on '$'.
		String conditionId = appId+"$"+getId();
		ipcp.postEvent(conditionId, new Integer(getKNXDataType()), data);
	}

}
