/*
 * Logic function that replaces its single numeric input with its absolute value and reports no
 * invalid-output id.
 */
package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;

public class Abs extends UnaryFunction {

	public static String type = "LOG-ABS-1_0";

	public Abs(LogicSchemeImpl logicScheme, ConfigNode funCN) {
		super(logicScheme, funCN);
	}


	protected double op(double d1) {
		return Math.abs(d1);
	}


	public String getType() {
		return type;
	}

	@Override
	protected String getInvalidOutput() {
		return null;
	}

}
