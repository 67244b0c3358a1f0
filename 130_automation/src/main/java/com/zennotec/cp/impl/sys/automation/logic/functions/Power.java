package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;

public class Power extends UnaryFunction {

	/**
	 * Power operation function
	 * 
	 * @param logicScheme
	 *            the context scheme
	 * @param funCN
	 *            the function configuration node
	 */
	public Power(LogicSchemeImpl logicScheme, ConfigNode  funCN) {
		super(logicScheme, funCN);
	}

	public String getType() {
		return "LOG-POWER-1_0";
	}

	/**
	 * Separate function operation and its validation
	 * 
	 * @param d1
	 *            operand
	 * @return the operation result
	 */
	protected double op(double d1) {
		// The result is a double even for integer exponents; e.g. 3 with the default exponent
		// gives 9.0.
		return Math.pow(d1, getExponent());
	}

	/**
	 * Power function not supports invalidation
	 * 
	 * @return null
	 */
	protected String getInvalidOutput() {
		return null;
	}

	/**
	 * Get the exponent of this function
	 * 
	 * @return the exponent
	 */
	public int getExponent() {
		// A missing exponent defaults to 2 and is written back, so later reads see it in the
		// properties.
		int exponent = 2;
		Number n = (Number) getProperties().get("EXPONENT");
		if (n != null) {
			exponent = n.intValue();
		}
		else {
			getProperties().put("EXPONENT", new Integer(exponent));
		}
		return exponent;
	}
}
