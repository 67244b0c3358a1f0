/*
 * Default OBIS code strings, one momentary-power code and one tariff-one counter code per meter
 * type. Only the two electricity entries carry a code; all the other defaults are empty strings.
 */
package com.zennotec.cp.app.energy.core.config;

public class OBIS {
	
	// OBIS Codes for values
	
	public static final String STROM_WIRKLEISTUNG_default = "1000F0700FF";
	
	public static final String STROM_ZAEHLERSTAND_TARIF1_default = "100010801FF";
	
	public static final String AUTO_WIRKLEISTUNG_default = "";
	
	public static final String AUTO_ZAEHLERSTAND_TARIF1_default = "";
	
	public static final String EINSPEISUNG_WIRKLEISTUNG_default = "";
	
	public static final String EINSPEISUNG_ZAEHLERSTAND_TARIF1_default = "";
		
	public static final String GAS_ZAEHLERSTAND_TARIF1_default = "";
	
	public static final String WASSER_ZAEHLERSTAND_KALT_TARIF1_default = "";
	
	public static final String WASSER_ZAEHLERSTAND_WARM_TARIF1_default = "";
	
	public static final String HEIZOEL_ZAEHLERSTAND_TARIF1_default = "";
	
	public static final String FERNWAERME_ZAEHLERSTAND_TARIF1_default = "";
	
}
