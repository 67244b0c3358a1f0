package com.zennotec.cp.app.energy.core.config;

/**
 * Default profile period codes. They differ only in the fifth byte: 10 to 13 for minutes through
 * days, then 15 to 17, with no 14.
 */
public class OBIST {
	public static final String MINUTEN_default = "8181C78610FF";
	public static final String VIERTELSTUNDEN_default = "8181C78611FF";
	public static final String STUNDEN_default = "8181C78612FF";
	public static final String TAGE_default = "8181C78613FF";
	public static final String WOCHEN_default = "8181C78615FF";
	public static final String MONATE_default = "8181C78616FF";
	public static final String JAHRE_default = "8181C78617FF";
	
	// predefined OBIS Errors
	public static final String ERROR_UNKNOWN_METER_ID = "8181C7C7FE03"; // MeterId for requested OBIST value could not be found
	public static final String ERROR_EMPTY_PROFILE = "8181C7C7FE11"; // requested OBIST value has no entries
	public static final String ERROR_TO_BEFORE_FROM = "8181C7C7FE12"; // requested OBIST value has "to" date before the "from" date
	
}
