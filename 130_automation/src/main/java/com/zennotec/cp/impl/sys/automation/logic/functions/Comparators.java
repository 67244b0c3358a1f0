/*
 * Base for two-input comparisons. IN0 and IN1 are read in the internal data type, and the
 * subclass's operate decides the result. OUT2 receives the result and OUT3 receives its negation.
 */
package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.TimeImpl;
import com.zennotec.cp.impl.sys.automation.logic.FunctionImpl;
import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;

public abstract class Comparators extends FunctionImpl {

	public Comparators(LogicSchemeImpl logicScheme, ConfigNode funCN) {
		super(logicScheme, funCN);
	}

	public boolean evaluate() {
		if (logicScheme == null)
			return false;
		int intDataType = getInternalDataType();
		Object in0 = getObject("IN0", intDataType);
		Object in1 = getObject("IN1", intDataType);
		boolean result = operate(in0, in1);
		setOutput("OUT2", result ? Boolean.TRUE : Boolean.FALSE);
		setOutput("OUT3", result ? Boolean.FALSE : Boolean.TRUE);
		super.evaluate();
		// This returns true even when the base evaluate does not; evaluateSuper gives subclasses
		// the base result.
		return true;
	}

	protected boolean evaluateSuper() {
		return super.evaluate();
	}

	public Object getObject(String input, int intDataType) {
		Object value = getValue(input);

		// 4 - time
		if (intDataType == 4) {
			// An absent time input becomes the default time, so operate never sees null for times.
			if (value == null)
				return TimeImpl.getDefault();
			else
				return typeConverter.toTime(value);
		} else
			return getObject(value, intDataType);
	}

	/**
	 * 
	 * @return if operation is true
	 */
	protected abstract boolean operate(Object in0, Object in1);
}
