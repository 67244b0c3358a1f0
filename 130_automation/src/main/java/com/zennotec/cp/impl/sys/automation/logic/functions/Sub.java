package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.DateImpl;
import com.zennotec.cp.impl.sys.automation.TimeImpl;
import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.automation.Date;
import com.zennotec.cp.sys.automation.Time;
import com.zennotec.cp.sys.config.ConfigNode;

import java.util.Calendar;
import java.util.Enumeration;

/**
 * Subtract function
 */
public class Sub extends AlgebaicFunction {
	public static String type = "LOG-SUBTRACT-1_0";

	public Sub(LogicSchemeImpl logicScheme, ConfigNode funCN) {
		super(logicScheme, funCN);

		// check for internal data type property
		Byte property = (Byte) funCN.getProperty("INT_DATA_TYPE");
		// A missing property behaves like 1. A property of another type than Byte throws
		// ClassCastException.
		byte dataType = (property != null ? property.byteValue() : (byte) 1);

		// set internal data type number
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

		default:
			setInternalDataType(2);
		}
	}

	public String getType() {
		return type;
	}

	/**
	 * Evaluate two numbers
	 */
	protected Number evaluateNumbers() {
		// get all inputs
		Enumeration e = getInputIds();
		// first element
		String inId = (String) e.nextElement();
		Number data = getNumber(inId);
		double result = data.doubleValue();
		double value = 0;

		// next elements
		while (e.hasMoreElements()) {
			inId = (String) e.nextElement();
			data = getNumber(inId);
			value = data.doubleValue();
			result = op(result, value); // evaluate operation
		}
		return getNumber(result);
	}

	/*
	 * Evaluate date data type
	 */
	protected Date evaluateDates() {
		// get all inputs
		Enumeration e = getInputIds();
		// first element
		String inId = (String) e.nextElement();
		Date result = null;
		Date data = null;
		if (getValue(inId) != null)
			result = getDate(inId);
		// next elements
		while (e.hasMoreElements()) {
			inId = (String) e.nextElement();
			if (getValue(inId) == null)
				continue;
			data = getDate(inId);

			result = op(result, data);
		}

		return result;
	}

	/*
	 * Evaluate time data type
	 */
	protected Time evaluateTimes() {
		// get all inputs
		Enumeration e = getInputIds();
		// first element
		String inId = (String) e.nextElement();
		Time result = null;
		Time data = null;
		if (getValue(inId) != null)
			result = getTime(inId);
		// next elements
		while (e.hasMoreElements()) {
			inId = (String) e.nextElement();
			if (getValue(inId) == null)
				continue;
			data = getTime(inId);

			result = op(result, data);
		}

		return result;
	}

	// evaluate the operation
	protected double op(double d1, double d2) {
		return d1 - d2; // subtraction of values
	}

	// subtract the dates field by field
	protected Date op(Date d1, Date d2) {
		if (d1 == null)
			return d2;
		if (d2 == null)
			return d1;

		return new DateImpl(d1.getDay() - d2.getDay(), d1.getMonth() - d2.getMonth(),
				d1.getYear() - d2.getYear());
	}

	// subtract time t2 from t1
	protected Time op(Time t1, Time t2) {
		if (t2 == null) {
			return t1;
		}
		if (t1 == null) {
			// A null first operand starts from the default time.
			t1 = TimeImpl.getDefault();
		}

		TimeImpl timeImpl = (TimeImpl) t1;
		Calendar c = timeImpl.getCalendar();
		c.add(Calendar.HOUR_OF_DAY, -(t2.getHour()));
		c.add(Calendar.MINUTE, -(t2.getMinute()));
		c.add(Calendar.SECOND, -(t2.getSecond()));
		timeImpl.setCalendar(c);

		return timeImpl;
	}

	// returns the result output name

	protected String getResultOutput() {
		return "OUT2"; // the second output
	}
}
