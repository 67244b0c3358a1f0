/*
 * Compares two inputs with less-or-equal: numbers by double value, strings by length, and time or
 * date values through compareTo. Range builds its interval test on this operate.
 */
package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;

public class Smthaneq extends Comparators {
	public Smthaneq(LogicSchemeImpl logicScheme, ConfigNode funCN) {
		super(logicScheme, funCN);
		byte type = getByte(funCN, "INT_DATA_TYPE", 1, 4, (byte) 1);
		int intDataType = convertType(type);
		setInternalDataType(intDataType);
	}

	public String getType() {
		return "LOG-SMALLER-EQUAL-1_0";
	}

	protected boolean operate(Object in1, Object in2) {
		int intDataType = getInternalDataType();
		// Equal lengths count as smaller-or-equal, so "ab" <= "ba" holds.
		if (intDataType == 3)
			return ((String) in1).length() <= ((String) in2).length();
		// Numbers of different classes, such as Long and Double, are compared through doubleValue,
		// so 1 and 1.0 count as equal.
		if (intDataType == 2)
			return ((Number) in1).doubleValue() <= ((Number) in2).doubleValue();

		return ((Comparable) in1).compareTo(in2) <= 0;
	}

	/**
	 * Config types 1..4 select number, time, date and string (internal 2, 4, 5, 3); any other byte
	 * falls to number.
	 */
	private int convertType(byte type) {
		switch (type) {
		default:
		case 1:
			return 2;
		case 2:
			return 4;
		case 3:
			return 5;
		case 4:
			return 3;
		}
	}

}
