/*
 * Keeps a latched boolean. IN0 (set) drives OUT2 true and OUT3 false, IN1 (reset) drives the
 * reverse, and with neither input the outputs keep their last values.
 */
package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.logic.FunctionImpl;
import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;

/**
 * RS flip-flop function implementation
 */
public class RSFlipFlop extends FunctionImpl {

	/**
	 * Create RS flip-flop function
	 * 
	 * @param logicScheme
	 *            the logic scheme
	 * @param funCN
	 *            the function configuration node
	 */
	public RSFlipFlop(LogicSchemeImpl logicScheme, ConfigNode  funCN) {
		super(logicScheme, funCN);
		setInternalDataType(1);
	}

	public String getType() {
		return "LOG-RS-1_0";
	}

	public boolean evaluate() {
		if (logicScheme == null) {
			return false;
		}
		boolean set = getBoolean("IN0");
		boolean reset = getBoolean("IN1");
		if (set) {
			// When set and reset are both true, only OUT4 is raised; OUT2 and OUT3 stay as they
			// were. Either input alone clears OUT4 again.
			if (reset) {
				setOutput("OUT4", Boolean.TRUE);
			}
			else {
				setOutput("OUT2", Boolean.TRUE);
				setOutput("OUT3", Boolean.FALSE);
				setOutput("OUT4", Boolean.FALSE);
			}
		}
		else if (reset) {
			setOutput("OUT2", Boolean.FALSE);
			setOutput("OUT3", Boolean.TRUE);
			setOutput("OUT4", Boolean.FALSE);
		}

		super.evaluate();
		return true;
	}
}
