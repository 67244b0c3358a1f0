/*
 * Shared integer codes for the room temperature controller, in groups: ST_ values select status
 * bar icons, STATUS_ values name the states of each status slot, and MODE_ values name operation
 * modes. Classes reach them by implementing or extending this interface, as the status bar and the
 * action listener do.
 */
package com.zennotec.cp.app.rtc.impl;

/**
 * Collection of constants used to setup and control RTC.
 */
public interface RTCConstants {
	/**
	 * -1 means no icon; the status bar tests for it before indexing the icon table, where it would
	 * be out of range.
	 */
	public static final int ST_HIDDEN = -1;

	public static final int ST_COMFORT = 0;

	public static final int ST_STANDBY = 1;

	public static final int ST_NIGHT = 2;

	public static final int ST_FROST_PROT = 3;

	public static final int ST_HEAT_PROT = 4;

	public static final int ST_OFF = 5;

	public static final int ST_HEATING = 6;

	public static final int ST_COOLING = 7;

	public static final int ST_DEWPOINT = 8;

	public static final int ST_CONDENSE = 9;

	public static final int ST_FAN_AUTO = 10;

	public static final int ST_FAN_MANUAL = 11;

	public static final int ST_FAN_ERROR = 12;

	/**
	 * ST_FAN1 to ST_FAN5 must stay consecutive: the status bar shows the level as value - ST_FAN1
	 * + 1, so ST_FAN3 (15) shows 3.
	 */
	public static final int ST_FAN1 = 13;

	public static final int ST_FAN2 = 14;

	public static final int ST_FAN3 = 15;

	public static final int ST_FAN4 = 16;

	public static final int ST_FAN5 = 17;

	public static final int ST_PARTY = 18;

	public static final int ST_MANUAL_HEAT = 19;
	
	public static final int ST_MANUAL_COOL = 20;

	public static final int STATUS_L3_HIDDEN = -1;

	public static final int STATUS_L3_FROST_PROTECTION = 0;

	public static final int STATUS_L3_HEAT_PROTECTION = 1;

	public static final int STATUS_L3_DEWPOINT = 2;

	public static final int STATUS_L3_CONDENSATION = 3;

	public static final int STATUS_L3_EXTENSION = 4;

	public static final int STATUS_FAN_HIDDEN = -1;

	public static final int STATUS_FAN_AUTOMATIC = 0;

	public static final int STATUS_FAN_FORCED = 1;

	public static final int STATUS_FAN_ERROR = 2;

	public static final int STATUS_L2_HIDDEN = -1;

	public static final int STATUS_L2_HEATING = 0;

	public static final int STATUS_L2_COOLING = 1;

	/**
	 * Numbering matches the ST_ values only up to night; manual heating is 3 here but 19 as ST_,
	 * so the two groups cannot be swapped.
	 */
	public static final int MODE_COMFORT = 0;

	public static final int MODE_STANDBY = 1;

	public static final int MODE_NIGHT = 2;

	public static final int MODE_MANUAL_HEATING = 3;

	public static final int MODE_MANUAL_COOLING = 4;

	public static final int MODE_OFF = 5;

	public static final int MODE_FROST_PROTECTION = 6;

	public static final int MODE_HEAT_PROTECTION = 7;

}
