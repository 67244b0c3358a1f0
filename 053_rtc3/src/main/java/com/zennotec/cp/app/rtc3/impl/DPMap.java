package com.zennotec.cp.app.rtc3.impl;

import java.lang.reflect.Field;

/**
 * Maps the lib's data point ids ({@link LIBDataPoints}) to the application's KNX data point ids and
 * converts the values between both: the lib takes ints, temperatures as hundredths.
 */
public class DPMap implements LIBDataPoints {

	/**
	 * KNX data point id of each lib id, -1 where the lib id has none (the local temperature comes
	 * from the settings). KNX id 44 is the control frame's enabled point, which the lib does not
	 * know.
	 */
	private static final int[] LIB2IPP = {
		-1,
		0, 1, 2, 3, 4, 5, 6, 7, 8,						// 1 .. 9
		-1, 9, 10, 11, 12, 13, 14, 15, 16, 17,			// 10 .. 19
		18, 19, 20, 21, 22, 23, 24, 25, 26, 27,			// 20 .. 29
		28, 29, 30, 31, -1, 32, -1, 33, 34, 35,			// 30 .. 39
		36, 37, 38, 39, 40, 41, 42, 43					// 40 .. 47
	};

	/**
	 * Out-of-range lib ids give -1, as unmapped ones do. For example lib 11 gives 9, and lib 47
	 * gives 43.
	 */
	static int convertLib2IPP(int libId) {
		if(libId < 0 || libId >= LIB2IPP.length) {
			return -1;
		}
		return LIB2IPP[libId];
	}

	static int convertIPP2Lib(int ippId) {
		// The -1 test keeps an ippId of -1 from matching an unmapped slot. The lowest lib id wins.
		for(int i=0; i<LIB2IPP.length; i++) {
			if(LIB2IPP[i] != -1 && LIB2IPP[i] == ippId) {
				return i;
			}
		}
		return -1;
	}

	public static String getDPName(int libId) {
		// Gives the name of the constant with this value; an unknown id gives its number as text.
		Field[] fields = LIBDataPoints.class.getFields();
		for(int i=0; i<fields.length; i++) {
			try {
				if(fields[i].getInt(null) == libId) {
					return fields[i].getName();
				}
			} catch (IllegalAccessException e) {
			}
		}
		return ""+libId;
	}

	/**
	 * Rounds a temperature to one decimal.
	 */
	static double roundTempDouble(double temp) {
		// For example 21.46 becomes 214.6, rounds to 215, and gives 21.5.
		return Math.round(temp*10)/10.0;
	}

	/**
	 * A KNX value as the lib takes it: booleans as 0 or 1, temperatures as hundredths.
	 */
	static int convertData(Object value) {
		if(value instanceof Boolean) {
			return ((Boolean)value).booleanValue()?1:0;
		}
		if(value instanceof Double || value instanceof Float) {
			// For example 21.5 becomes 2150.
			return (int) Math.round(((Number)value).doubleValue()*100);
		}
		// Any other value must be a Number. null throws NullPointerException, and other types
		// throw ClassCastException.
		return ((Number)value).intValue();
	}

	/**
	 * A lib value as the KNX data point takes it: Boolean for switches and alerts, Double for
	 * temperatures, Integer for the rest.
	 */
	static Object convertData(int value, int libId, Config conf) {
		switch(libId) {
		case RIO_ACTUAL_TEMP:
		case RIO_EXTERNAL_TEMP_1:
		case RIO_EXTERNAL_TEMP_2:
		case RIO_LOCAL_TEMPERATURE:
		case RIO_CURRENT_SETPOINT:
		case RIO_BASE_SETPOINT:
		case RIO_OUTDOOR_TEMPERATURE:
		case RIO_CURRENT_SETPOINT_SUB:
			// For example 2146 becomes 21.46, which rounds to 21.5.
			return new Double(roundTempDouble(value/100.0));
		case RIO_ON_OFF:
		case RIO_MALFUNCTION_EXTERNAL_ACTTEMP:
		case RIO_WINDOWCONTACT:
		case RIO_PRESENCEDETECTOR:
		case RIO_HEATING_STATE:
		case RIO_COOLING_STATE:
		case RIO_MINIMAL_VALUE_ACTIVE:
		case RIO_SWITCH_HEATING_COOLING:
		case RIO_FAN_LEVEL_MAN:
		case RIO_FAN_LEVEL_1:
		case RIO_FAN_LEVEL_2:
		case RIO_FAN_LEVEL_3:
		case RIO_FAN_LEVEL_4:
		case RIO_FAN_LEVEL_5:
		case RIO_RESET_MANUAL_CONTROLS:
		case RIO_DEWPOINT_ALERT:
		case RIO_CONDENSATE_ALERT:
		case RIO_SUMMER_COMPENSATION_ACTIVE:
		case RIO_SETPOINTTEMP_REACHED:
		case RIO_FAHRENHEIT:
		case RIO_ON_OFF_REQ:
		case RIO_SWITCH_HEATING_COOLING_REQ:
		case RIO_FAN_LEVEL_MAN_REQ:
		case RIO_HEART_BEAT:
			// Any nonzero value is true.
			return Boolean.valueOf(value != 0);
		}
		return new Integer(value);
	}

	/**
	 * Whether a value the panel writes to the lib also goes to the bus: those with a KNX data point.
	 */
	static boolean hasTransmitFlag(int libId, Config conf) {
		// Lib ids mapped to -1 (0, 10, 34 and 36) and out-of-range ids send nothing to the bus.
		return convertLib2IPP(libId) != -1;
	}
}
