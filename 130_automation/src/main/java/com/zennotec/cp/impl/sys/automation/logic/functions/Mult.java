package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;

import java.util.Enumeration;

public class Mult extends AlgebaicFunction {

	public static String type = "LOG-MULTIPLY-1_0";

	/**
	 * Create mult logic function
	 * 
	 * @param logicScheme
	 *            the logic scheme where is the function
	 * @param funCN
	 *            the function configuration node
	 */
	public Mult(LogicSchemeImpl logicScheme, ConfigNode funCN) {
		super(logicScheme, funCN);
	}

	/**
	 * Get the result of this function
	 * 
	 * @return the result
	 */
	protected Number evaluateNumbers() {
		// Evaluation reads the first input before the loop, so at least one input id must exist or
		// nextElement throws; the product is folded left to right.
		Enumeration e = getInputIds();
		String inId = (String) e.nextElement();
		Number data = getNumber(inId);
		double result = data.doubleValue();
		while (e.hasMoreElements()) {
			inId = (String) e.nextElement();
			data = getNumber(inId);
			double value = data.doubleValue();
			result = op(result, value);
		}
		return getNumber(result);
	}

	/**
	 * Overriding this hook is enough to change the fold, since evaluateNumbers combines every pair
	 * through it.
	 */
	protected double op(double d1, double d2) {
		return d1 * d2;
	}

	/**
	 * Get the type of this function
	 * 
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * Get the id of the result output
	 * 
	 * @return the output identifier
	 */
	protected String getResultOutput() {
		return "OUT8";
	}
}
