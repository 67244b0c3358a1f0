/*
 * Reports on OUT8 the number of the highest-numbered input that has a value and changed in this
 * evaluation, offset by the smallest index. Index and count are clamped exactly as in the
 * multiplexer.
 */
package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.logic.FunctionImpl;
import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;

public class NumberOfInput extends FunctionImpl {

	private int startIndex; // internal representation
	private int inputCount;

	public NumberOfInput(LogicSchemeImpl logicScheme, ConfigNode funCN) {
		super(logicScheme, funCN);

		Object prop = funCN.getProperty("SMALLEST_INDEX");
		startIndex = typeConverter.toNumber(prop).intValue();
		if ((startIndex < 1) || (startIndex > 2)) {
			startIndex = 1;
		}
		startIndex--;
		prop = funCN.getProperty("INPUT_COUNT");
		inputCount = typeConverter.toNumber(prop).intValue();
		if ((inputCount < 2) || (inputCount > 8)) {
			inputCount = 2;
		}
	}

	/**
	 * Init this function.
	 */
	protected void init() {
		getProperties().put("SMALLEST_INDEX", new Long(startIndex));

		Object prop = getProperties().get("INPUT_COUNT");
		if (prop == null) {
			getProperties().put("INPUT_COUNT", new Long(inputCount));
		}
	}

	public String getType() {
		return "LOG-NUMBER-1_0";
	}

	public boolean evaluate() {
		if (logicScheme == null) {
			return false;
		}
		int index = -1;
		// The scan runs from the top down, so when several inputs change together the highest
		// wins. For example, with startIndex 1, if IN0 and IN2 both change, OUT8 becomes 3.
		for (int k = inputCount - 1; k >= 0; k--) {
			Object value = getValue("IN" + k);
			if (value != null) {
				if (isChange("IN" + k)) {
					index = k + startIndex; // internal representation
					break;
				}
			}
		}
		// When no input has changed, OUT8 keeps its previous value.
		if (index > -1) {
			setOutput("OUT8", new Long(index));
		}
		printAll(logicScheme);
		super.evaluate();
		return true;
	}
}
