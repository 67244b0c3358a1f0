/*
 * Writes the boolean inverse of the first input's value to OUT1.
 */
package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.logic.FunctionImpl;
import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;

import java.util.Enumeration;

public class Not extends FunctionImpl {

	public Not(LogicSchemeImpl logicScheme, ConfigNode funCN) {
		super(logicScheme, funCN);
	}

	public static String type = "LOG-NOT-1_0";

	public String getType() {
		return type;
	}

	public boolean evaluate() {
		if (logicScheme == null) {
			return false;
		}

		// Only the first enumerated input is read. nextElement is called without a hasMoreElements
		// check, so at least one input id must exist.
		Enumeration e = getInputIds();
		String inId = (String) e.nextElement();
		Boolean data = typeConverter.toBoolean(getValue(inId));
		setOutput("OUT1", data.booleanValue() ? Boolean.FALSE : Boolean.TRUE);
		return super.evaluate();
	}
}
