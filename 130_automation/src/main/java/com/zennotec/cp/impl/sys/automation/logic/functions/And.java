/*
 * Two-input logic AND: op joins the inputs with &&, and every output set also passes the same
 * value to the reverse output.
 */
package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;

public class And extends LogicFunction {


	public And(LogicSchemeImpl logicScheme, ConfigNode funCN) {
		super(logicScheme, funCN);
	}

	public static String type = "LOG-AND-1_0";


	protected boolean op(boolean b1, boolean b2) {
		return b1 && b2;
	}

	public String getType() {
		return type;
	}

	/**
	 * data must be a Boolean, or the cast fails.
	 */
	protected void setOutput(String id, Object data) {
		super.setOutput(id, data);
		setReverseOutput((Boolean) data);
	}

}
