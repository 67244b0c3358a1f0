package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.DateImpl;
import com.zennotec.cp.impl.sys.automation.TimeImpl;
import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;

public class OutOfRange extends Smthan {

	public OutOfRange(LogicSchemeImpl logicScheme, ConfigNode funCN) {
		super(logicScheme, funCN);

		// The configured type 1..4 is mapped to the internal codes 2, 4, 5 and 3.
		byte type = getByte(funCN, "INT_DATA_TYPE", 1, 4, (byte) 1);
		int intDataType = convertType(type);
		setInternalDataType(intDataType);
	}

	public String getType() {
		return "LOG-OUT-RANGE-1_0";
	}

	public boolean evaluate() {
		if (logicScheme == null) {
			return false;
		}

		int intDataType = getInternalDataType();
		Object value1 = getObject("IN0", intDataType);
		Object value2 = getObject("IN1", intDataType);
		Object value3;
		Object in2Value = getValue("IN2");
		// A missing upper limit defaults to a small per-type value; unsupported types throw.
		if (in2Value != null) {
			value3 = getObject("IN2", intDataType);
		}
		else {
			switch (intDataType) {
			case 2: // number
				value3 = new Long(1);
				break;
			case 3: // string
				value3 = ".....";
				break;
			case 4: // time
				value3 = new TimeImpl(1, 0, 0);
				break;
			case 5: // date
				value3 = new DateImpl(1, 0, 0);
				break;
			default:
				throw new IllegalArgumentException("Unsupported data type: " + intDataType);
			}
		}

		// The lower limit must be strictly below the upper limit, otherwise only the error output
		// is set.
		if (!operate(value2, value3)) {
			// Invalid limits..
			setOutput("OUT5", Boolean.TRUE); // lower limit is not smaller than upper limit
		}
		else {
			setOutput("OUT5", Boolean.FALSE); // no error

			// A value equal to either limit counts as in range; true means below the lower or
			// above the upper.
			boolean result = operate(value1, value2) || operate(value3, value1);
			setOutput("OUT3", result ? Boolean.TRUE : Boolean.FALSE);
			setOutput("OUT4", result ? Boolean.FALSE : Boolean.TRUE);
		}
		evaluateSuper();
		return true;
	}

	/**
	 * Map the configured data type to the internal data type.
	 * 
	 * @param type
	 *            the configured data type
	 * @return the internal data type
	 */
	private int convertType(byte type) {
		switch (type) {
		case 1: // long
			return 2;
		case 2: // time
			return 4;
		case 3: // date
			return 5;
		case 4: // string
			return 3;
		default:
			return 2;
		}
	}
}
