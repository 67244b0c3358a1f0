package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;

/**
 * Logic or functions
 */
public class Or extends LogicFunction {

	/**
	 * Create logic or function
	 * 
	 * @param logicScheme
	 *            the logic scheme where is the function
	 * @param funCN
	 *            the function configuration node
	 */
	public Or(LogicSchemeImpl logicScheme, ConfigNode  funCN) {
		super(logicScheme, funCN);
	}

	public static String type = "LOG-OR-1_0";

	protected boolean op(boolean b1, boolean b2) {
		return b1 || b2;
	}

	public String getType() {
		return type;
	}

	/**
	 * Set the output data and its reverse output.
	 * 
	 * @param id
	 *            the outputs id
	 * @param data
	 *            the outputs data
	 */
	protected void setOutput(String id, Object data) {
		super.setOutput(id, data);
		// Every output write also updates the inverted output, so data must be a Boolean.
		setReverseOutput((Boolean) data);
	}
}
