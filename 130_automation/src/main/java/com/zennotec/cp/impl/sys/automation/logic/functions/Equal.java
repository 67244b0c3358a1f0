/*
 * Equality comparator: the constructor maps the INT_DATA_TYPE byte (1 to 5, default 2) to an
 * internal type, and operate tests the inputs under that type.
 */
package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;

public class Equal extends Comparators {

	public Equal(final LogicSchemeImpl logicScheme, final ConfigNode node) {
		super(logicScheme, node);
		byte type = getByte(node, "INT_DATA_TYPE", 1, 5, (byte)2);
		int intDataType = convertType(type);
		setInternalDataType(intDataType);
	}


	public String getType() {
		return "LOG-EQUAL-1_0";
	}


	protected boolean operate(Object in1, Object in2) {
		if (getInternalDataType() == 2) {
			// numeric values are compared by their double value
			return ((Number)in1).doubleValue() == ((Number)in2).doubleValue();
		} else {
			return in1.equals(in2);
		}
	}


	/**
	 * Codes 1 and 2 stay as they are, 3, 4 and 5 become 4, 5 and 3, and anything else becomes 2.
	 */
	private int convertType(byte type) {
		switch (type) {
		case 1: return 1;
		case 2: return 2;
		case 5: return 3;
		case 4: return 5;
		case 3: return 4;
		default:
			return 2;
		}
	}

}
