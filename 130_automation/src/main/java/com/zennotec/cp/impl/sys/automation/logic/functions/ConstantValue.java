/*
 * Input that holds a fixed value from configuration. At construction, OUT_DATA_TYPE is mapped to
 * the internal type code and OUT_VALUE is converted to that type once.
 */
package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.DateImpl;
import com.zennotec.cp.impl.sys.automation.TimeImpl;
import com.zennotec.cp.impl.sys.automation.logic.FunctionImpl;
import com.zennotec.cp.impl.sys.automation.logic.Input;
import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;

public class ConstantValue extends Input {

	public ConstantValue(String id, LogicSchemeImpl ls, ConfigNode funCN) {
		super(id, null, ls);
		byte type = (byte) convertType(FunctionImpl.getByte(funCN, "OUT_DATA_TYPE", 1, 5, (byte) 2));
		Object value = funCN.getProperty("OUT_VALUE");
		super.setValue(convertObject(value, type));
	}


	@Override
	public String getType() {
		return "LOG-CONST-1_0";
	}

	// maps the configured data type to the internal data type
	private int convertType(byte type) {
		// Configured 3, 4 and 5 become internal time 4, date 5 and string 3, and unmatched codes
		// fall back to number 2.
		switch (type) {
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 4;
			case 4:
				return 5;
			case 5:
				return 3;
		}
		return 2;
	}

	private Object convertObject(Object value, int type) {
		// 1 - boolean, 2 - number, 3 - string, 4 - time, 5 - date
		if (value == null)
			switch (type) {
				case 1:
					return Boolean.TRUE;
				case 2:
					return new Long(0);
				case 3:
					return "";
				case 4:
					return TimeImpl.getDefault();
				case 5:
					return DateImpl.getDefault();
			}

		return getObject(value, type);
	}

}
