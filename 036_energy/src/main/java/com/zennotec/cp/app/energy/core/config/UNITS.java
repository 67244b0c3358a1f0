package com.zennotec.cp.app.energy.core.config;

/**
 * Numeric unit codes. Each kilo form is the base code times ten: 27 to 270 and 30 to 300.
 */
public class UNITS {
	
	public static final int UNIT_m3 = 13; // Kubikmeter
	public static final int UNIT_l = 19; // Liter
	
	public static final int UNIT_W = 27; // Watt
	public static final int UNIT_Wh = 30; // Watt h
	
	public static final int UNIT_kW = 270; // Kilowatt
	public static final int UNIT_kWh = 300; // Kilowatt h
}
