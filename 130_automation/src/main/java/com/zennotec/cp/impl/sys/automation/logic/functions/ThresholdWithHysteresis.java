package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.logic.FunctionImpl;
import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;

/**
 * Threshold with Hysteresis function
 */
public class ThresholdWithHysteresis extends FunctionImpl {

	/**
	 * -1 means the input was last below min, 1 means last above max, and 0 means neither yet. The
	 * value is kept inside the band, which provides the hysteresis.
	 */
	private int fl;

	/**
	 * Constructor
	 */
	public ThresholdWithHysteresis(LogicSchemeImpl logicScheme, ConfigNode funCN) {
		super(logicScheme, funCN);

		fl = 0;
		setInternalDataType(2);
	}

	public String getType() {
		return "LOG-THRESHOLD-1_0";
	}

	public boolean evaluate() {
		if (logicScheme == null)
			return false; // not evaluated (not configured)

		// get input signal and threshold levels
		double inputSignal = getNumberValue("IN0", 0);
		// Defaults when inputs are absent: input 0, min 1, max 2.
		double min = getNumberValue("IN1", 1);
		double max = getNumberValue("IN2", 2);

		// An invalid band leaves the state outputs and fl untouched.
		if (min >= max) { // invalid settings
			setOutput("OUT7", Boolean.TRUE); // error output
		} else {
			setOutput("OUT7", Boolean.FALSE); // error output
												// reset
			if (inputSignal < min) {
				// Example with min 1 and max 2: inputs 3, 1.5, 0.5 give OUT4 TRUE on 0.5, because
				// the band sample kept fl at 1. Right after construction, the first crossing
				// raises no edge output.
				if (fl > 0) {
					// Changed from high to low
					setOutput("OUT4", Boolean.TRUE);
				} else
					setOutput("OUT4", Boolean.FALSE);

				setOutput("OUT6", Boolean.TRUE);
				setOutput("OUT3", Boolean.FALSE);
				setOutput("OUT5", Boolean.FALSE);
				fl = -1;
			} else if (inputSignal > max) {
				if (fl < 0) {
					// Changed from low to high
					setOutput("OUT3", Boolean.TRUE);
				} else
					setOutput("OUT3", Boolean.FALSE);

				setOutput("OUT5", Boolean.TRUE);
				setOutput("OUT4", Boolean.FALSE);
				setOutput("OUT6", Boolean.FALSE);
				fl = 1;
			} else {
				setOutput("OUT3", Boolean.FALSE);
				setOutput("OUT4", Boolean.FALSE);
				setOutput("OUT5", Boolean.FALSE);
				setOutput("OUT6", Boolean.FALSE);
			}
		}

		printAll(logicScheme);

		super.evaluate(); // refresh function with new input state
		return true; // function has been successfully evaluated
	}

	/**
	 * Returns the value of an input variable as number
	 * 
	 * @param out
	 *            input name
	 * @param defValue
	 *            value used if the input is null
	 * @return value as number if input is not null or default value if input is
	 *         null
	 */
	private double getNumberValue(String out, int defValue) {
		Object data = getValue(out);

		if (data == null)
			return defValue;

		return typeConverter.toNumber(data).doubleValue();
	}

}
