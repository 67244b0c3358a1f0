/*
 * Computes the n-th root of its single input, taking n from EXPONENT and defaulting to the square
 * root; it names OUT2 as the invalid-result output.
 */
package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;

public class Root extends UnaryFunction {
	public static String type = "LOG-ROOT-1_0";
	private double exponent;
	private boolean isOddExp;

	public Root(LogicSchemeImpl logicScheme, ConfigNode funCN) {
		super(logicScheme, funCN);
		Number num = (Number) funCN.getProperty("EXPONENT");
		if (num != null) {
			// Stores the reciprocal, so EXPONENT 3 gives 1/3; oddness is checked on the integer
			// part.
			exponent = 1 / num.doubleValue();
			isOddExp = ((num.longValue() % 2) != 0);

		} else {
			exponent = 0.5;
			isOddExp = true;
		}
	}

	protected double op(double d1) {
		if (exponent == 0.5)
			return Math.sqrt(d1);
		// For odd roots the sign is mirrored, so -8 with EXPONENT 3 gives -2 instead of NaN from
		// Math.pow.
		if (d1 < 0 && isOddExp)
			return -Math.pow(Math.abs(d1), exponent);

		return Math.pow(d1, exponent);
	}

	public String getType() {
		return type;
	}

	protected String getInvalidOutput() {
		return "OUT2";
	}

}
