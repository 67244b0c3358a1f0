/*
 * Adds all inputs of the configured kind. Numbers are summed, strings concatenated, dates summed
 * field by field, and times added onto the first time. The base evaluate picks the method from the
 * internal type set in the constructor. A null result leaves OUT8 unset.
 */
package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.DateImpl;
import com.zennotec.cp.impl.sys.automation.TimeImpl;
import com.zennotec.cp.impl.sys.automation.logic.FunctionImpl;
import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.automation.Time;
import com.zennotec.cp.sys.config.ConfigNode;

import java.util.Calendar;
import java.util.Enumeration;

public class Adder extends AlgebaicFunction {

	public static String type = "LOG-ADDER-1_0";

	public Adder(LogicSchemeImpl logicScheme, ConfigNode cn) {
		super(logicScheme, cn);
		Byte b = (Byte) cn.getProperty("INT_DATA_TYPE");
		// A missing INT_DATA_TYPE counts as 1. Configured 1..4 map to internal number 2, time 4,
		// date 5 and string 3, and any other value maps to number.
		byte dataType = (b != null) ? b.byteValue() : 1;

		// maps the configured data type to the internal data type
		switch (dataType) {
			case 1:
				setInternalDataType(2);
				break;
			case 2:
				setInternalDataType(4);
				break;
			case 3:
				setInternalDataType(5);
				break;
			case 4:
				setInternalDataType(3);
				break;
			default:
				setInternalDataType(2);
		}
	}
	
	@Override
	public String getType() {
		return type;
	}
	
	

	@Override
	protected Number evaluateNumbers() {
		Enumeration e = getInputIds();
		// At least one input is expected, and the first value seeds the sum. Inputs 2 and 3 give
		// 5.0, which getNumber returns as Long 5, while 2 and 3.5 give Double 5.5.
		String inId = (String) e.nextElement();
		Number data = getNumber(inId);
		double result = data.doubleValue();
		while (e.hasMoreElements()) {
			inId = (String) e.nextElement();
			data = getNumber(inId);
			double value = data.doubleValue();
			result = op(result, value);
		}
		return getNumber(result);
	}

	@Override
	protected String evaluateStrings() {
		StringBuffer result = new StringBuffer();
		int inputs = getInputNumber();
		for (int i = 0; i < inputs; i++) {
			// Strings are read by position as IN0, IN1, and so on up to the input count, not
			// through the input-id enumeration.
			String s = getString("IN" + i);
			result.append(s);
		}
		return result.toString();
	}

	@Override
	protected com.zennotec.cp.sys.automation.Date evaluateDates() {
		Enumeration e = getInputIds();
		String inId = (String) e.nextElement();
		com.zennotec.cp.sys.automation.Date data = null;
		// Null inputs are skipped. If every input is null the result stays null, so no output is
		// set.
		com.zennotec.cp.sys.automation.Date result = (getValue(inId) != null) ? getDate(inId) : null;
		while (e.hasMoreElements()) {
			inId = (String) e.nextElement();
			if (getValue(inId) == null)
				continue;
			data = getDate(inId);
			result = op(result, data);
		}
		return result;
	}
	

	@Override
	protected Time evaluateTimes() {
		Enumeration e = getInputIds();
		String inId = (String) e.nextElement();
		Time data = null;
		Time result = (getValue(inId) != null) ? getTime(inId) : null;
		while (e.hasMoreElements()) {
			inId = (String) e.nextElement();
			if (getValue(inId) == null)
				continue;
			data = getTime(inId);
			result = op(result, data);
		}
		return result;
	}	


	protected double op(double d1, double d2) {
		return d1 + d2;
	}

	protected com.zennotec.cp.sys.automation.Date op(com.zennotec.cp.sys.automation.Date d1, com.zennotec.cp.sys.automation.Date d2) {
		if (d1 == null)
			return d2;
		if (d2 == null)
			return d1;
		// Day, month and year are added separately: day 3 month 1 plus day 2 month 1 gives day 5
		// month 2.
		return new DateImpl(d1.getDay() + d2.getDay(), d1.getMonth() + d2.getMonth(), d1.getYear() + d2.getYear());
	}

	protected Time op(Time t1, Time t2) {
		if (t1 == null)
			return t2;
		if (t2 == null)
			return t1;
		// The first time is changed in place: t2's hour, minute and second are added to its
		// calendar, the calendar is stored back, and t1 itself is returned.
		TimeImpl t = (TimeImpl) t1;
		Calendar c = t.getCalendar();
		c.add(Calendar.HOUR_OF_DAY, t2.getHour());
		c.add(Calendar.MINUTE, t2.getMinute());
		c.add(Calendar.SECOND, t2.getSecond());
		t.setCalendar(c);
		return t;
	}

	@Override
	protected String getResultOutput() {
		return "OUT8";
	}

}
