package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;

public class Nequal extends Equal {

	/**
	 * Not equal function constructor
	 * 
	 * @param logicScheme
	 *            the context scheme
	 * @param funCN
	 *            the function configuration node
	 */
	public Nequal(LogicSchemeImpl logicScheme, ConfigNode funCN) {
		super(logicScheme, funCN);
	}

	public String getType() {
		return "LOG-NOT-EQUAL-1_0";
	}

	/**
	 * Type 2 compares as doubles, so a Long 1 and a Double 1.0 count as equal; other types use
	 * equals, which needs a non-null in1.
	 */
	protected boolean operate(Object in1, Object in2) {
		// 2: numeric internal data type
		if (getInternalDataType() == 2) {
			return(((Number) in1).doubleValue() != ((Number) in2).doubleValue());
		}
		return (!in1.equals(in2));
	}
}
