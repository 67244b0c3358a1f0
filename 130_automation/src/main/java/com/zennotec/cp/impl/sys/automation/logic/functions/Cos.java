package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;

/**
 * Cosine : OUT = COS(IN0)
 */
public class Cos extends UnaryFunction {

	public static String type = "LOG-COSINE-1_0";

	public Cos(LogicSchemeImpl logicScheme, ConfigNode funCN) {
		super(logicScheme, funCN);
	}

	@Override
	protected double op(double d1) {
		// Returns exactly 0 for 90, 450, and so on, to avoid the rounding residue of Math.cos;
		// this check is applied only in degree mode.
		if ((getAngleType() == 1) && (d1 != 0) && (((d1 % 360.0) == 90))) {
			return 0;
		}
		double result;
		// 1 - degrees
		if (getAngleType() == 1) {
			result = Math.cos(Math.toRadians(d1));
		} else {
			result = Math.cos(d1);
		}
		return result;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	protected String getInvalidOutput() {
		return null;
	}

}
