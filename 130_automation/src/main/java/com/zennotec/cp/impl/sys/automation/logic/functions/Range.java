/*
 * Tests whether IN0 lies between IN1 and IN2, with both ends inclusive, reusing the less-or-equal
 * operate inherited from Smthaneq. If the lower bound is not strictly below the upper bound, OUT5
 * is set and OUT3 and OUT4 stay unchanged. Otherwise OUT3 carries the result and OUT4 its
 * negation.
 */
package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.DateImpl;
import com.zennotec.cp.impl.sys.automation.TimeImpl;
import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;

public class Range extends Smthaneq {

	public Range(LogicSchemeImpl logicScheme, ConfigNode funCN) {
		super(logicScheme, funCN);
		byte type = getByte(funCN, "INT_DATA_TYPE", 1, 4, (byte) 1);
		int intDataType = convertType(type);
		setInternalDataType(intDataType);
	}

	public String getType() {
		return "LOG-IN-RANGE-1_0";
	}

	public boolean evaluate() {
		if (logicScheme == null)
			return false;

		int intDataType = getInternalDataType();
		Object value1 = getObject("IN0", intDataType);
		Object value2 = getObject("IN1", intDataType);
		Object o = getValue("IN2");
		// Without IN2, a per-type default upper bound is used. For strings the default has length
		// 5, so "abc" with an empty lower bound is in range (0 <= 3 <= 5).
		Object value3;
		if (o != null)
			value3 = getObject("IN2", intDataType);
		else
			switch (intDataType) {
			case 2:
				value3 = new Long(1);
				break;
			case 4:
				value3 = new TimeImpl(1, 0, 0);
				break;
			case 5:
				value3 = new DateImpl(1, 0, 0);
				break;
			case 3:
				value3 = ".....";
				break;
			default:
				throw new IllegalArgumentException("Unsupported data type: " + intDataType);
			}

		boolean err = !validateInterval(value2, value3);
		if (err) {
			setOutput("OUT5", Boolean.TRUE);
		} else {
			setOutput("OUT5", Boolean.FALSE);
			err = getBoolean("OUT5");
			if (err) {
				setOutput("OUT5", Boolean.FALSE);
			}

			// Both checks use operate, so an IN0 equal to either bound counts as inside.
			boolean result = (operate(value2, value1) && operate(value1, value3));
			setOutput("OUT3", result ? Boolean.TRUE : Boolean.FALSE);
			setOutput("OUT4", result ? Boolean.FALSE : Boolean.TRUE);

		}
		evaluateSuper();
		return true;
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

	/**
	 * Orders strings by length and numbers by double value, like operate, but strictly.
	 */
	private boolean validateInterval(Object min, Object max) {
		int intDataType = getInternalDataType();
		if (intDataType == 3)
			return ((String) min).length() < ((String) max).length();
		if (intDataType == 2)
			return ((Number) min).doubleValue() < ((Number) max).doubleValue();

		return ((Comparable) min).compareTo(max) < 0;
	}
}
