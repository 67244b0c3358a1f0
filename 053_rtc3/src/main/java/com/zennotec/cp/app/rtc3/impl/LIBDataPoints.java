/*
 * Numbers the data points the RTC exchanges with its library, giving each point a unique int from
 * 1 to 47 with no gaps.
 */
package com.zennotec.cp.app.rtc3.impl;

public interface LIBDataPoints {

	/**
	 * Points 1 to 36 cover actuating values, on/off, temperatures, setpoints, operating modes,
	 * window and presence inputs, heating and cooling states, fan levels, alerts, the Fahrenheit
	 * flag and illumination.
	 */
	public static final int RIO_ACTUATING_VALUE_HEATING = 1;
	public static final int RIO_AV_HEATING_ADD_ON = 2;
	public static final int RIO_ACTUATING_VALUE_COOLING = 3;
	public static final int RIO_AV_COOLING_ADD_ON = 4;
	public static final int RIO_ON_OFF = 5;
	public static final int RIO_ACTUAL_TEMP = 6;
	public static final int RIO_EXTERNAL_TEMP_1 = 7;
	public static final int RIO_EXTERNAL_TEMP_2 = 8;
	public static final int RIO_MALFUNCTION_EXTERNAL_ACTTEMP = 9;
	public static final int RIO_LOCAL_TEMPERATURE = 10;
	public static final int RIO_CURRENT_SETPOINT = 11;
	public static final int RIO_OPMODE_NORMAL = 12;
	public static final int RIO_OPMODE_OVERRIDE = 13;
	public static final int RIO_WINDOWCONTACT = 14;
	public static final int RIO_PRESENCEDETECTOR = 15;
	public static final int RIO_HEATING_STATE = 16;
	public static final int RIO_COOLING_STATE = 17;
	public static final int RIO_MINIMAL_VALUE_ACTIVE = 18;
	public static final int RIO_SWITCH_HEATING_COOLING = 19;
	public static final int RIO_FAN_LEVEL_MAN = 20;
	public static final int RIO_FAN_LEVEL = 21;
	public static final int RIO_FAN_LEVEL_STATE = 22;
	public static final int RIO_FAN_LEVEL_1 = 23;
	public static final int RIO_FAN_LEVEL_2 = 24;
	public static final int RIO_FAN_LEVEL_3 = 25;
	public static final int RIO_FAN_LEVEL_4 = 26;
	public static final int RIO_FAN_LEVEL_5 = 27;
	public static final int RIO_BASE_SETPOINT = 28;
	public static final int RIO_RESET_MANUAL_CONTROLS = 29;
	public static final int RIO_DEWPOINT_ALERT = 30;
	public static final int RIO_CONDENSATE_ALERT = 31;
	public static final int RIO_OUTDOOR_TEMPERATURE = 32;
	public static final int RIO_SUMMER_COMPENSATION_ACTIVE= 33;
	public static final int RIO_SETPOINTTEMP_REACHED= 34;
	public static final int RIO_FAHRENHEIT = 35;
	public static final int RIO_ILLUMINATION = 36;
	
	/**
	 * Points 37 to 44 are request or response variants of earlier points. For example, ON_OFF_REQ
	 * sits beside ON_OFF, and FAN_LEVEL_REQ pairs with FAN_LEVEL_RES.
	 */
	public static final int RIO_ON_OFF_REQ = 37;
	public static final int RIO_CURRENT_SETPOINT_SUB = 38;
	public static final int RIO_CURRENT_SETPOINT_STEP_REQ = 39;
	public static final int RIO_CURRENT_SETPOINT_STEP_RES = 40;
	public static final int RIO_SWITCH_HEATING_COOLING_REQ = 41;
	public static final int RIO_FAN_LEVEL_MAN_REQ = 42;
	public static final int RIO_FAN_LEVEL_REQ = 43;
	public static final int RIO_FAN_LEVEL_RES = 44;
	
	/**
	 * Two status points follow the request and response block.
	 */
	public static final int RIO_RHCC_STATUS = 45;
	public static final int RIO_HVAC_STATUS = 46;
	
	/**
	 * Highest number in use, so a new point would take 48 to keep the numbers unique.
	 */
	public static final int RIO_HEART_BEAT = 47;
}
