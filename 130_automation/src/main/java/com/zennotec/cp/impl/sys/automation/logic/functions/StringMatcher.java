package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.Logger;
import com.zennotec.cp.impl.sys.automation.logic.FunctionImpl;
import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;

/**
 * StringMatcher function
 */
public class StringMatcher extends FunctionImpl {

	private int paramCount; // number of parameters
	private String filterString;
	private String filter;
	protected BundleContext bc;

	/**
	 * Constructor
	 */
	public StringMatcher(LogicSchemeImpl logicScheme, ConfigNode funCN, BundleContext bc) {
		super(logicScheme, funCN);

		this.bc = bc;
		Object obj = funCN.getProperty("PARAM_COUNT");
		if (obj == null)
			paramCount = 1;
		else {
			paramCount = typeConverter.toNumber(obj).intValue();
			// Accepted range is 0 to 8. A value of 0 means the filter string is used without
			// substitution.
			if (paramCount < 0 || paramCount > 8)
				paramCount = 1; // incorrect number of parameters
		}

		// An LDAP-style filter text that may hold <compare_N> markers for IN1 to IN8.
		filterString = typeConverter.toString(funCN.getProperty("FILTER_STRING"));
		filter = null;
	}

	protected void init() {
		Object val = getProperties().get("PARAM_COUNT");
		if (val == null) {
			getProperties().put("PARAM_COUNT", new Long(paramCount));
		}
		val = getProperties().get("FILTER_STRING");
		if (val == null) {
			getProperties().put("FILTER_STRING", filterString);
		}
	}

	public String getType() {
		return "LOG-SMATCHER-1_0";
	}

	public boolean evaluate() {
		if (logicScheme == null)
			return false; // not evaluated (not configured)

		boolean isChangeFilter;
		// The filter text is built on the first evaluation, and rebuilt only when one of IN1 to
		// INparamCount changes.
		isChangeFilter = (filter == null);
		// a change of a parameter implies a change of the filter
		for (int k = 0; !isChangeFilter && k < paramCount; k++)
			if (isChange("IN" + (k + 1)))
				isChangeFilter = true;
		// re-construct the filter
		if (isChangeFilter) {
			String fStr = filterString;
			// Indexes are replaced in ascending order, so a value inserted for IN1 is itself
			// scanned for markers of higher indexes.
			for (int k = 0; k < paramCount; k++)
				fStr = substituteArgs(fStr, k + 1);

			filter = fStr;
		}

		Object in9 = getValue("IN9");
		// A missing IN9 counts as enabled.
		if (in9 == null || typeConverter.toBoolean(in9)) { // we have enabling input
			// check for condition, if input changed
			try {
				// Example: "(textinput=<compare_1>*)" with IN1 "ab" becomes "(textinput=ab*)" and
				// matches IN0 "abc".
				Filter f = bc.createFilter(filter);

				Hashtable ht = new Hashtable();
				ht.put("textinput", getString("IN0"));
				if (f.match(ht)) {
					setOutput("OUT10", Boolean.TRUE);
					setOutput("OUT11", Boolean.FALSE);
				} else {
					setOutput("OUT10", Boolean.FALSE);
					setOutput("OUT11", Boolean.TRUE);
				}
				setOutput("OUT12", Boolean.FALSE);
			} catch (Throwable t) { // Catch the exception if occured
				Logger.error("Error in " + "LOG-SMATCHER-1_0" + " id:" + id, t);
				setOutput("OUT12", Boolean.TRUE);
			}
		}

		printAll(logicScheme);

		super.evaluate();
		return true; // function has been successfully evaluated
	}

	/**
	 * The method substitutes the occurrences of "<compare_[paramIndex]>"
	 * with "[param]", where [paramIndex] is the index of the parameter and
	 * [param] is the value of the parameter in the input string "fString".
	 */
	private String substituteArgs(String fString, int paramIndex) {

		// Example: "x<compare_2>y<compare_2>" with IN2 "5" gives "x5y5". Text with no marker comes
		// back unchanged.
		String param = getString("IN" + paramIndex);
		String paramMarkerStart = "<compare_" + paramIndex + ">";
		StringBuffer sb = new StringBuffer();

		int startIndex = 0;
		// Search the first occurrence of the parameter marker, if any
		int paramIndexInString = fString.indexOf(paramMarkerStart);

		while (paramIndexInString != -1) {
			sb.append(fString.substring(startIndex, paramIndexInString));
			sb.append(param);

			startIndex = paramIndexInString + paramMarkerStart.length();
			// Search the next occurrence of the parameter marker, if any
			paramIndexInString = fString.indexOf(paramMarkerStart, startIndex);
		}
		if (startIndex < fString.length())
			sb.append(fString.substring(startIndex, fString.length()));
		return sb.toString();
	}
}
