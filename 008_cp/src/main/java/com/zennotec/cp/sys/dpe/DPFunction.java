/*
 * Describes one bus function at an address and turns its stored raw bytes into a value.
 * getDataType maps the type name plus the leading digits of the function code to a numeric data
 * type code. getDisplayMin, getDisplayMax and getCurrentValue pass that code to DPConvert.
 * readCurrentValue refreshes the raw bytes from the communicator before converting, while setRaw
 * lets callers supply bytes directly.
 */
package com.zennotec.cp.sys.dpe;

import com.zennotec.cp.sys.config.ConfigNode;

/**
 * Represents the devices functionality
 * 
 */
public class DPFunction {

	private String fType;
	private String func;
	private String fName;
	private String address;
	private boolean isReleased;
	private DPProtocolCommunicator pComm;
	byte data[];

	private static ConfigNode conf = new ConfigNode();

	public DPFunction(String type, String function, String name, String add,
			boolean released, DPProtocolCommunicator comm) {
		fType = type;
		func = function;
		fName = name;
		address = add;
		pComm = comm;
		isReleased = released;
	}

	/**
	 * Returns the url for this function
	 * 
	 * @return url for this function
	 */
	public String getAddress() {
		return "knx://" + address;
	}

	/**
	 * Returns the released status of the function
	 * 
	 * @return The released state of the function
	 */
	public boolean isReleased() {
		return isReleased;
	}

	/**
	 * Returns a string that show the groups main function
	 * 
	 * @return Show the functions main role
	 */
	public String getFunction() {
		return func;
	}

	/**
	 * The type name picks a family and the function code's prefix refines it: "FLOAT" with
	 * "14.056" gives 12, and "UINT16" with "9.001" gives 9. Unknown type names give -1.
	 */
	public byte getDataType() {

		if ("UINT1".equals(fType)) {
			return 1;
		} else if ("UINT2".equals(fType)) {
			return 2;
		} else if ("UINT4".equals(fType)) {
			return 3;
		} else if ("UINT8".equals(fType)) {
			if ((func != null) && (func.startsWith("6"))) { // DPT-6
				return 4;
			} else {
				return 5;
			}
		} else if ("UINT16".equals(fType)) {
			if ((func != null) && (func.startsWith("7"))) {// DPT-7
				return 8;
			} else if ((func != null) && (func.startsWith("9"))) { // DPT-9
				return 9;
			} else {
				return 7;
			}
		} else if ("BYTE3".equals(fType)) {
			if ((func != null) && (func.startsWith("10"))) { // DPT-10
				return 14;
			} else {
				return 15;
			}
		} else if ("FLOAT".equals(fType)) {
			if ((func != null) && (func.startsWith("12"))) { // DPT-12
				return 11;
			} else if ((func != null) && (func.startsWith("14"))) { // DPT-14
				return 12;
			} else if ((func != null) && (func.startsWith("13"))) { // DPT-13
				return 10;
			} else if ((func != null) && (func.startsWith("231"))) { // DPT-231
				return 16;
			} else {
				return 10;
			}
		} else if ("MAXDATA".equals(fType)) {
			return 13;
		}

		return -1;

	}

	public byte getValueFormat() {

		if ("5.001".equals(func)) {
			return 2;
		} else if ("5.003".equals(func)) {
			return 3;
		} else {
			return 1;
		}
	}

	public Number getDisplayMin() {
		byte dType = getDataType();

		// Data type 9 uses fixed bounds chosen by function code, e.g. "9.001" starts at -273. Type
		// 12 uses -Float.MAX_VALUE, the most negative finite float, and all other types take their
		// bounds from DPConvert.
		if ((dType == 9) && (func != null))
		// Check for the specific conversion and change according to
		// this
		{
			if (func.equals("9.001")) {
				return new Float(-273);
			} else if (func.equals("9.004") || func.equals("9.005")
					|| func.equals("9.006")) {
				return new Float(0);
			} else {
				return new Float(-670760);
			}
		} else if (dType == 12)
			return new Float(-Float.MAX_VALUE);
		else
			return DPConvert.getMinimum(dType);
	}

	public Number getDisplayMax() {
		byte dType = getDataType();

		if ((dType == 9) && (func != null))
			return new Float(670760);
		else if (dType == 12)
			return new Float(Float.MAX_VALUE);
		else
			return DPConvert.getMaximum(dType, getValueFormat());

	}

	public String getName() {
		return fName;
	}

	public Object getCurrentValue() {

		Object o;
		// conf is static and shared by all instances. Setting both properties and running the
		// conversion under one lock keeps another thread from changing the data type in between.
		synchronized (conf) {
			conf.setProperty("$DP0_DATATYPE", new Byte(getDataType()));
			conf.setProperty("$DP0_VALUE_FORMAT", new Byte(getValueFormat()));
			o = DPConvert.convertFromBytes(0, conf, fType, data);
		}

		return o;

	}

	public Object readCurrentValue() {

		byte val[] = pComm.readGroupValue(address);
		// A null read keeps the previous bytes, so the last known value is converted instead.
		if (val != null) {
			data = val;
		}

		return getCurrentValue();
	}

	public void setRaw(byte[] raw) {
		data = raw;
	}

}
