/*
 * Up/down counter that emits its count on OUT4, only in evaluations where the count changed.
 */
package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.logic.FunctionImpl;
import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;

public class Counter extends FunctionImpl {

	private long initValue;
	private long count;

	public Counter(LogicSchemeImpl logicScheme, ConfigNode funCN) {
		super(logicScheme, funCN);
		initValue = (long) getNumerProperty(funCN, "INIT_VALUE", 0);
		// A negative INIT_VALUE is clamped to 0, but the running count can still drop below zero
		// through decrements.
		if (initValue < 0)
			initValue = 0;
		count = initValue;
	}

	public String getType() {
		return "LOG-COUNT-1_0";
	}

	public boolean evaluate() {
		if (logicScheme == null)
			return false;
		// IN3 - enable, IN2 - reset, IN0 - increment, IN1 - decrement
		Object enable = getValue("IN3");
		boolean change = false;
		// An absent enable input counts as enabled.
		if (enable == null || typeConverter.toBoolean(enable)) {
			Object reset = getValue("IN2");
			// Reset is checked before the step inputs. With INIT_VALUE 5, a reset and an IN0
			// change in the same evaluation give 6.
			if (reset != null && isChange("IN2") && typeConverter.toBoolean(reset)) {
				count = initValue;
				change = true;

			}
			Object value = getValue("IN0");
			if (value != null && isChange("IN0")) {
				count++;
				change = true;

			}
			value = getValue("IN1");
			if (value != null && isChange("IN1")) {
				count--;
				change = true;
			}
			if (change) {
				setOutput("OUT4", new Long(count));
			}
		}
		printAll(logicScheme);
		super.evaluate();
		return true;
	}

}
