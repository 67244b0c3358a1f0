/*
 * Builds a text telegram from the inputs each time IN0 turns true, unless IN10 is present and
 * false. The telegram is IN1, then the preamble, then the parameter inputs joined by the
 * separator, then the postamble and the termination. The result goes to OUT11 and its length to
 * OUT12. Settings are read once in the constructor, and init writes the defaults back into the
 * properties.
 */
package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.logic.FunctionImpl;
import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;

/**
 * Telegram generator function
 */
public class TelegramGenerator extends FunctionImpl {

	private String praeamble;
	private String postamble;
	private String separator;
	private String termination;
	/**
	 * Number of parameter inputs from PARAM_COUNT, limited to 0..8; a missing or out-of-range
	 * value becomes 1.
	 */
	private int paramCount;

	public TelegramGenerator(LogicSchemeImpl logicScheme,
			ConfigNode funCN) {
		super(logicScheme, funCN);

		praeamble = typeConverter.toString(funCN.getProperty("PREAMBLE"));
		postamble = typeConverter.toString(funCN.getProperty("POSTAMBLE"));
		termination = typeConverter.toString(funCN.getProperty("TERMINATION"));

		Object obj = funCN.getProperty("SEPARATOR");
		if(obj == null)
			separator = ",";
		else
			separator = typeConverter.toString(funCN
				.getProperty("SEPARATOR"));

		// Get the number of parameters
		obj = funCN.getProperty("PARAM_COUNT");
		if (obj == null)
			paramCount = 1;
		else {
			paramCount = typeConverter.toNumber(obj).intValue();
			if (paramCount < 0 || paramCount > 8)
				paramCount = 1; // incorrect number of parameters
		}
	}

	protected void init() {

		// Put defaults if not in properties
		Object val = getProperties().get("PARAM_COUNT");
		if (val == null) {
			getProperties().put("PARAM_COUNT", new Long(paramCount));
		}

		val = getProperties().get("SEPARATOR");
		if (val == null) {
			getProperties().put("SEPARATOR", separator);
		}

		val = getProperties().get("PREAMBLE");
		// An empty preamble, postamble or termination is not written back as a property.
		if (val == null && praeamble.length() > 0){
			getProperties().put("PREAMBLE", praeamble);
		}

		val = getProperties().get("POSTAMBLE");
		if (val == null && postamble.length() > 0) {
			getProperties().put("POSTAMBLE", postamble);
		}

		val = getProperties().get("TERMINATION");
		if (val == null && termination.length() > 0) {
			getProperties().put("TERMINATION", termination);
		}
	}

	// returns the function type
	public String getType() {
		return "LOG-TGEN-1_0";
	}

	public boolean evaluate() {
		if (logicScheme == null)
			return false; // not evaluated (not configured)

		// enabling on IN_10 IS respected
		Object val = getValue("IN10");
		// A missing IN10 counts as enabled.
		if (val == null || typeConverter.toBoolean(val)) { // ckecking
			// for high state
			// by default
			// check for value change

			boolean in0 = getBoolean("IN0");
			// Only a change of IN0 to true sends, so holding IN0 true does not repeat the
			// telegram.
			if (in0 && isChange("IN0")) {
				StringBuffer sb = new StringBuffer();
				sb.append(getString("IN1"));
				sb.append(praeamble);
				// Parameters are IN2..IN(paramCount+1), with the separator only between them. For
				// example, IN1 "A", preamble "<", params "1" and "2", postamble ">" and
				// termination ";" give "A<1,2>;" with length 7.
				for (int k = 2; k < paramCount + 2; k++) {
					val = getString("IN" + k);
					if (k > 2)
						sb.append(separator);
					sb.append(val); // append the value
				}
				sb.append(postamble);
				sb.append(termination);

				String result = sb.toString();
				setOutput("OUT11", result);
				setOutput("OUT12", new Long(result.length()));
			}
		}

		super.evaluate();
		return true; // function has been successfully evaluated
	}

}
