/*
 * Splits a text command from IN0 into a command word on OUT2 and up to eight parameters on
 * OUT3..OUT10. The command is the text before the preamble, or before the first separator when no
 * preamble is set. Parameters run from there to the postamble, if one is set, and are split on the
 * separator characters. evaluate parses only when IN1 is absent or true, and reports surplus
 * parameters on OUT11 and failures on OUT12. With preamble "(", postamble ")" and separator ",",
 * the input "SET(1,2)" gives "SET", "1" and "2".
 */
package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.Logger;
import com.zennotec.cp.impl.sys.automation.logic.FunctionImpl;
import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;

import java.util.StringTokenizer;

public class STokenizer extends FunctionImpl {
	private String preamble;
	private String postamble;
	private String separator;
	/**
	 * Reset on every evaluate; set when tokens remain after OUT10 is filled.
	 */
	private boolean paramOverflow;

	public STokenizer(LogicSchemeImpl logicScheme, ConfigNode funCN) {
		super(logicScheme, funCN);

		preamble = getProperty(funCN.getProperty("PREAMBLE"), "");
		postamble = getProperty(funCN.getProperty("POSTAMBLE"), "");
		separator = getProperty(funCN.getProperty("SEPARATOR"), ",");
	}

	protected void init() {
		// Only missing properties are filled in, and an empty preamble or postamble is not
		// published.
		Object prop = getProperties().get("SEPARATOR");
		if (prop == null)
			getProperties().put("SEPARATOR", separator);
		prop = getProperties().get("PREAMBLE");
		if (prop == null && preamble.length() > 0)
			getProperties().put("PREAMBLE", preamble);
		prop = getProperties().get("POSTAMBLE");
		if (prop == null && postamble.length() > 0)
			getProperties().put("POSTAMBLE", postamble);
	}

	public String getType() {
		return "LOG-TOKENIZER-1_0";
	}

	public boolean evaluate() {
		if (logicScheme == null)
			return false;

		paramOverflow = false;
		boolean ok = true;

		Object data = getValue("IN1");
		// When IN1 is present but false, no outputs change.
		if (data == null || typeConverter.toBoolean(data)) {

			try {
				ok = evaluateInTokenBasedMode(getString("IN0"));
			} catch (Throwable t) {
				Logger.error("Parse error in LOG-TOKENIZER-1_0 id:" + getId(), t);
				setOutput("OUT12", Boolean.TRUE);
				ok = false;
			}

			if (paramOverflow) {
				setOutput("OUT11", Boolean.TRUE);
			} else {
				setOutput("OUT11", Boolean.FALSE);
			}

			if (!ok) {
				setOutput("OUT12", Boolean.TRUE);
			} else {
				setOutput("OUT12", Boolean.FALSE);
			}
		}
		printAll(logicScheme);
		super.evaluate();
		return true;
	}

	private boolean evaluateInTokenBasedMode(String textInput) {
		int startIndex = 0;
		int endIndex = textInput.length();
		String command = "";
		int paramsOutIndex = 3;

		int index;
		if (preamble.length() > 0) {
			index = textInput.indexOf(preamble);
			if (index == -1) {
				if (Logger.isDebugOn())
					Logger.debug("Parse error: the preamble '" + preamble + "' does not exists!");
				return false;
			}

			command = textInput.substring(0, index);
			startIndex = index + preamble.length();
		} else {
			index = textInput.indexOf(separator);
			if (index != -1) {
				command = textInput.substring(0, index);
				// Skips one character. With a multi-character separator the rest is still
				// absorbed, because StringTokenizer treats each separator character as a
				// delimiter.
				startIndex = index + 1;
			} else {
				command = textInput;
				startIndex = textInput.length();
			}
		}

		if (postamble != null && postamble.length() > 0) {
			// The search starts after the parameter start, so a postamble inside the command part
			// is ignored.
			index = textInput.indexOf(postamble, startIndex);

			if (index == -1) {
				if (Logger.isDebugOn())
					Logger.debug("Parse error: the postamble '" + postamble + "' does not exists!");
				return false;
			}

			endIndex = index;
		}

		setOutput("OUT2", command);
		// With no parameter text, only OUT2 is updated and OUT3..OUT10 keep their previous values.
		if (startIndex == textInput.length())
			return true;

		String params = textInput.substring(startIndex, endIndex);

		if (separator != null) {
			// Empty tokens are skipped, so "1,,2" yields just "1" and "2". With fewer than eight
			// tokens, the higher outputs keep their old values.
			StringTokenizer st = new StringTokenizer(params, separator);

			// parameters go to OUT3..OUT10
			while (st.hasMoreTokens() && paramsOutIndex < 11) {
				String param = st.nextToken();
				setOutput("OUT" + paramsOutIndex, param);
				paramsOutIndex++;
			}
			if (st.hasMoreTokens())
				paramOverflow = true;
		} else {
			setOutput("OUT" + paramsOutIndex, params);
			paramsOutIndex++;
		}

		return true;
	}

	/**
	 * Null falls back to the default; anything else is converted by typeConverter.
	 */
	private String getProperty(Object value, String defValue) {
		if (value == null)
			return defValue;
		return typeConverter.toString(value);
	}

}
