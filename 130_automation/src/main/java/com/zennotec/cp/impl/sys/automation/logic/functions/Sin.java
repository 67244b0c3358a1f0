/*
 * Outputs the sine of its single input, reading it as degrees when the angle type is 1 and as
 * radians otherwise; it names no invalid-result output.
 */
package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;

public class Sin extends UnaryFunction {
	public static String type = "LOG-SINE-1_0";

	public Sin(LogicSchemeImpl logicScheme, ConfigNode funCN) {
		super(logicScheme, funCN);
	}

	protected double op(double d1) {
		double result;
		// Angle type 1 converts to radians first, so 90 gives 1.0.
		if (getAngleType() == 1) {
			result = Math.sin(Math.toRadians(d1));
		} else {
			result = Math.sin(d1);
		}
		return result;
	}

	public String getType() {
		return type;
	}

	protected String getInvalidOutput() {
		return null;
	}
}
