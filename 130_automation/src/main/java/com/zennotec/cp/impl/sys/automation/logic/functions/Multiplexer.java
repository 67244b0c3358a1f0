/*
 * Routes one of 2 to 8 numbered inputs to OUT9, choosing it by the selector value on IN8. The
 * constructor clamps the configured smallest index and input count. init writes both values back
 * into the properties. evaluate turns the selector into an input name and forwards that input when
 * either the selection or the selected input has changed.
 */
package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.logic.FunctionImpl;
import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;

public class Multiplexer extends FunctionImpl {

	private int startIndex;
	private int inputCount;
	private int lastSelectedIndex;

	public Multiplexer(LogicSchemeImpl logicScheme, ConfigNode funCN) {
		super(logicScheme, funCN);

		// A SMALLEST_INDEX outside 1..2 falls back to 1. The decrement then leaves startIndex at 0
		// or 1, and init stores this decremented value.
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

		// No selector equals -1, so the first in-bounds evaluation always forwards its input.
		lastSelectedIndex = -1;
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
		return "LOG-MULTIPLEX-1_0";
	}

	public boolean evaluate() {
		if (logicScheme == null) {
			return false;
		}

		Object sel = getValue("IN8");
		// A missing selector counts as startIndex, which selects IN0.
		int i = sel != null ? typeConverter.toNumber(sel).intValue() : startIndex;

		// For example, with startIndex 1 and inputCount 4, selectors 1..4 map to IN0..IN3.
		// Selector 5 fails the bound check, so OUT9 keeps its last value.
		String in = "IN" + (i - startIndex);
		if ((i >= startIndex) && (i <= (inputCount - 1 + startIndex))) {
			// Selector is in bounds
			if ((lastSelectedIndex != i) || isChange(in)) {
				Object input = getValue(in);
				// A null input leaves OUT9 unchanged, but the selection is still recorded below.
				if (input != null) {
					// if input is not null
					setOutput("OUT9", input);
				}
			}
			lastSelectedIndex = i;
		}

		super.evaluate();
		return true;
	}
}
