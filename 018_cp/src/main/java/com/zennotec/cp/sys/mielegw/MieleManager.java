package com.zennotec.cp.sys.mielegw;

/**
 * Type_xxx are abbreviated codes, Class_xxx are numeric class codes and Fulltype_xxx are control
 * unit types; the methods below convert between them.
 */
public abstract class MieleManager {


	// Miele appliances
	public static final String Type_Washing_Machine = "WM";
	public static final String Type_Tumble_Dryer = "TD";
	public static final String Type_Dishwasher = "DW";
	public static final String Type_Oven = "OV";
	public static final String Type_Steam_Oven = "ST";
	/**
	 * Shares class code 0x5E08 with Type_Steam_Oven, so this type cannot be recovered from a class
	 * code.
	 */
	public static final String Type_Steam_Oven_Combi = "STX";  // not sure about this
	/**
	 * Shares class code 0x5E06 with Type_Oven; classToType maps that code back to Type_Oven only.
	 */
	public static final String Type_Oven_Microwave = "MW";  // not sure about this
	public static final String Type_Cofee_Maker = "CM";
	public static final String Type_Hob = "HB";
	public static final String Type_Hood = "HO";
	public static final String Type_Fridge = "FR";
	public static final String Type_Freezer = "FZ";
	public static final String Type_Fridge_Freezer = "FR/FZ";
	public static final String Type_Wine_Cabinet = "WC";
	
	public static final String Type_General_Device = "general";
	
	
	// class codes
	public static final int Class_Washing_Machine = 0x5604;
	public static final int Class_Tumble_Dryer = 0x5602;
	public static final int Class_Dishwasher = 0x5601;
	public static final int Class_Oven = 0x5E06;
	public static final int Class_Steam_Oven = 0x5E08;
	/**
	 * Equal to Class_Steam_Oven, so it cannot also appear as a case label in the same switch as
	 * Class_Steam_Oven.
	 */
	public static final int Class_Steam_Oven_Combi = 0x5E08;  // not sure about this
	public static final int Class_Oven_Microwave = 0x5E06;  // not sure about this
	public static final int Class_Cofee_Maker = 0x5E0A;  // not sure about this
	public static final int Class_Hob = 0x5E03;
	public static final int Class_Hood = 0x5E04;
	public static final int Class_Fridge = 0x6603;
	public static final int Class_Freezer = 0x6602;
	public static final int Class_Fridge_Freezer = 0x6601;
	public static final int Class_Wine_Cabinet = 0x6604;
	
	public static final int Class_General_Device = 0;
	
	// full types names
	public static final String Fulltype_Dishwasher = "DW_G1000";
	public static final String Fulltype_Washing_Machine_2 = "WM_W2889";
	public static final String Fulltype_Washing_Machine_3 = "WM_W3889";
	public static final String Fulltype_Tumble_Dryer = "TD_T4898";
	public static final String Fulltype_Fridge_Freezer = "KFN_8767";
	public static final String Fulltype_Freezer = "MieleFZ";
	public static final String Fulltype_Fridge = "MieleRE";
	public static final String Fulltype_Wine_Cabinet = "MieleWC";
	public static final String Fulltype_Oven_4000 = "OV_H4000";
	public static final String Fulltype_Oven_4680 = "OV_H4680";
	public static final String Fulltype_Oven_Microwave_4680 = "OV_H4680_BM";
	public static final String Fulltype_Oven_5000 = "OV_H5000";
	public static final String Fulltype_Oven_Microwave_5000 = "OV_H5000_BM";
	public static final String Fulltype_Steam_Oven_Combi_4000 = "ST_X4000C";
	public static final String Fulltype_Steam_Oven_5000 = "ST_X5000";
	public static final String Fulltype_Steam_Oven_Combi_5000 = "ST_X5000C";
	public static final String Fulltype_Hob = "HB_KM_549_554";
	public static final String Fulltype_Induction_Hob = "IH_KM_549_554";
	public static final String Fulltype_Hood = "hood";
	public static final String Fulltype_Cofee_System = "coffeesystem";
	
	
	public static final String Fulltype_General_Device = "general";

	
	/**
	 * Scans the available Homebus UIDs of the CUs of a specified Homebus device type
	 * @param type e.g "OV_H4680" etc
	 * @param language e.g "en" Optional value
	 * @return array of UIDs of available for our network appliances. Can be null.
	 */
	public abstract String[] scanAvailableUIDs(String type, String language);
	
	
	/**
	 * Scans the available Homebus UIDs of the CUs of a specified Homebus device type
	 * @param device system-dependent e.g. /dev/ttyS0
	 * @param language language value
	 * @return list of UIDs. Can be null, can contain no elements
	 */
	public abstract String[] scanAvailableUIDs(String device, byte language);


	/**
	 * Scans the available Homebus UIDs of the CUs of a specified Homebus device type. Default implementation
	 * @param type e.g "OV_H4680" etc
	 * @return list of UIDs. Can be null, can contain no elements
	 */
	public abstract String[] scanAvailableUIDs(String type);

	
	
	/**
	 * Scans the list of available Homebus appliances
	 * @param applianceType Miele Type_ constant
	 * @return list of available appliances Can be null or can contain no elements
	 */
	public abstract MieleAppliance[] scanAvailableAppliances(String applianceType);
	
	
	/**
	 * Scans the list of available Homebus appliances
	 * @param device e.g. "/dev/ttyS0" on UNIX
	 * @param language language value
	 * @return list of available appliances Can be null or can contain no elements
	 */
	public abstract MieleAppliance[] scanAvailableAppliances(String device, String language);
	
	
	/**
	 * Similar to scanAvailableUIDs() but returns values irrespective of the connection type
	 * Must be called with the same configuration as the one manager currently has
	 * @param language real language value is used
	 * @return available appliaces
	 */
	public abstract String[] scanAvailableUIDs(byte language);

	
	/**
	 * Gets the type of a Homebus device
	 * @param host must not be null
	 * @param language e.g "en" Optional value
	 * @return type or null or "" if error occurred or not detected
	 */
	public abstract String scanApplianceType(String host, String language);
	
	
	/**
	 * Gets the type of a Homebus device
	 * @param host system-dependent e.g. /dev/ttyS0
	 * @return type or null or "" if error occurred or not detected
	 */
	public abstract String scanApplianceType(String host);


	
	/**
	 * Gets the info from server (and not client on which current application is run) that this manager implements
	 * @return
	 */
	public abstract ServerInfo getServerInfo();


	/**
	 * Converts type (e.g. OV_H4000) to name (Oven)
	 * @param apt
	 * @return
	 */
	public String typeToName(String apt){
		// A null type gives "", while an unknown non-null type gives "General device " plus the
		// type.
		if (apt == null) return "";
		if (apt.equals(MieleManager.Fulltype_Dishwasher))
			return "Dishwasher";
		if (apt.equals(MieleManager.Fulltype_Oven_4000))
			return "Oven";
		if (apt.equals(MieleManager.Fulltype_Oven_4680))
			return "Oven";
		if (apt.equals(MieleManager.Fulltype_Oven_5000))
			return "Oven";
		if (apt.equals(MieleManager.Fulltype_Oven_Microwave_4680))
			return "Oven Microwave";
		if (apt.equals(MieleManager.Fulltype_Oven_Microwave_5000))
			return "Oven Microwave";
		// These compare against literals rather than the constants; "ST_X5000" equals
		// Fulltype_Steam_Oven_5000.
		if (apt.equals("ST_X4000"))
			return "Steam Oven";
		if (apt.equals("ST_X5000"))
			return "Steam Oven";
		if (apt.equals(MieleManager.Fulltype_Steam_Oven_Combi_4000))
			return "Steam Combi";
		if (apt.equals(MieleManager.Fulltype_Steam_Oven_Combi_5000))
			return "Steam Combi";
		// washing machine can be of different types
		if (apt.equals(MieleManager.Fulltype_Washing_Machine_2))
			return "Washing Machine";
		if (apt.equals(MieleManager.Fulltype_Washing_Machine_3))
			return "Washing Machine";
		if (apt.equals(MieleManager.Fulltype_Fridge_Freezer))
			return "Fridge Freezer";
		if (apt.equals(MieleManager.Fulltype_Wine_Cabinet))
			return "Wine Cabinet";
		if (apt.equals(MieleManager.Fulltype_Freezer))
			return "Freezer";
		if (apt.equals(MieleManager.Fulltype_Fridge))
			return "Fridge";
		if (apt.equals(MieleManager.Fulltype_Tumble_Dryer))
			return "Tumble Dryer";
		if (apt.equals(MieleManager.Fulltype_Hob))
			return "Hob";
		if (apt.equals(MieleManager.Fulltype_Induction_Hob))
			return "Hob";
		if (apt.equals(MieleManager.Fulltype_Hood))
			return "Hood";			
		if (apt.equals(MieleManager.Fulltype_Cofee_System))
			return "Coffee System";
		return "General device " + apt;
	}

	/// converts class code e.g. 0x5E06 to abbreviated type code e.g. Oven = OV
	public static String classToType(int type) {
		// The switch needs unique case values, so the combi and microwave aliases are left out;
		// they fall back to their base types.
		switch (type) {
			case Class_Dishwasher:
				return Type_Dishwasher;
				
			case Class_Steam_Oven:
				return Type_Steam_Oven;

			case Class_Oven:
				return Type_Oven;
				
			case Class_Washing_Machine:
				return Type_Washing_Machine;
				
			case Class_Tumble_Dryer:
				return Type_Tumble_Dryer;

			case Class_Fridge:
				return Type_Fridge;
				
			case Class_Freezer:
				return Type_Freezer;
				
			case Class_Fridge_Freezer:
				return Type_Fridge_Freezer;
				
			case Class_Hob:
				return Type_Hob;
				
			case Class_Hood:
				return Type_Hood;
			
			case Class_Cofee_Maker:
				return Type_Cofee_Maker;
	
			case Class_Wine_Cabinet:
				return Type_Wine_Cabinet;
				
			
			// Any unknown code, including Class_General_Device (0), maps to "general".
			default:
				return Type_General_Device;

		}
		
	}

	/// converts type code e.g. OV to class code e.g. 0x5E06
	public static int typeToClass(String type) {
		// type must not be null. The round trip is lossy: "STX" gives 0x5E08, which classToType
		// turns into "ST".
		if (type.equals(Type_Washing_Machine))
			return Class_Washing_Machine;
		else if (type.equals(Type_Tumble_Dryer))
			return Class_Tumble_Dryer;
		else if (type.equals(Type_Dishwasher))
			return Class_Dishwasher;
		else if (type.equals(Type_Oven))	// class_oven = class_oven_microwave?
			return Class_Oven;
		else if (type.equals(Type_Steam_Oven))
			return Class_Steam_Oven;
		else if (type.equals(Type_Steam_Oven_Combi))
			return Class_Steam_Oven_Combi;
		else if (type.equals(Type_Oven_Microwave))
			return Class_Oven_Microwave;
		else if (type.equals(Type_Cofee_Maker))
			return Class_Cofee_Maker;
		else if (type.equals(Type_Hob))
			return Class_Hob;
		else if (type.equals(Type_Hood))
			return Class_Hood;
		else if (type.equals(Type_Fridge))
			return Class_Fridge;
		else if (type.equals(Type_Freezer))
			return Class_Freezer;
		else if (type.equals(Type_Fridge_Freezer))
			return Class_Fridge_Freezer;
		else if (type.equals(Type_Wine_Cabinet))
			return Class_Wine_Cabinet;
		// General and unknown types both give 0, so the caller cannot tell them apart.
		if (type.equals(Type_General_Device))
			return Class_General_Device;
		
		// unknown type
		return 0;
	}
	
	///////////////////////////////////////////////////////
	private static String[] types =
		   new String[] {
				Type_General_Device,
				Type_Washing_Machine,
				Type_Tumble_Dryer,
				Type_Dishwasher,
				Type_Oven,
				Type_Steam_Oven,
				Type_Steam_Oven_Combi,
				Type_Oven_Microwave,
				Type_Cofee_Maker,
				Type_Hob,
				Type_Hood,
				Type_Fridge,
				Type_Freezer,
				Type_Fridge_Freezer,
				Type_Wine_Cabinet
		};
	
	/**
	 * Valid indexes are 0 to 14 and must match the length of the types array; index 0 is the
	 * general device.
	 */
	public static String getTypeByTypeIndex(int typeIdx) {
		if (typeIdx < 0 || typeIdx > 14) {
			throw new IllegalArgumentException("not valid type index " +
					                           "must be in range [0 .. 14]");
		}
		return types[typeIdx];
	}
	
	
	//=======================================================
	// TYPE CHECKING UTILITIES ==============================
	
	/**
	 * Whether specified control unit type is steam oven combi
	 * @param cuType
	 */
	public static boolean isSteamOvenCombi(String cuType) {
		if (cuType == null) throw new IllegalArgumentException("Control unit type not specified");
		// For example "ST_X5000C" is a combi but "ST_X5000" is not; the null check throws rather
		// than returning false.
		return cuType.startsWith("ST_X") && cuType.endsWith("C");
	}
	
	
	/**
	 * Whether specified control unit type is a microwave oven
	 * @param cuType
	 */
	public static boolean isMicrowave(String cuType) {
		if (cuType == null) throw new IllegalArgumentException("Control unit type not specified");
		// For example "OV_H5000_BM" is a microwave and "OV_H5000" is not.
		return cuType.startsWith("OV_H") && cuType.endsWith("_BM");
	}
	
	
	
	/**
	 * Returns whether cuType and applianceType match in their Oven-related versions (oven microwave vs  microwave etc.)
	 * @param applianceType one of Miele Type_xxx constants
	 * @param cuType control unit type e.g. ST_X4000C
	 * @return whether appliance and control unit types match in their Oven-related variants
	 */
	public static boolean additionalTypeCheck(String applianceType, String cuType) {
		// microwaves have Oven appliance but Oven_xxx_BM CU
		if (isMicrowave(cuType)) {
			// The checks go both ways: a microwave control unit matches only the microwave type,
			// and the microwave type accepts only a microwave control unit.
			return applianceType.equals(Type_Oven_Microwave);
		} else if (applianceType.equals(Type_Oven_Microwave)) {
			return isMicrowave(cuType);
		}
		
		// steam oven combis have Steam Oven appliance but ST_X4000C CU
		if (isSteamOvenCombi(cuType)) {
			return applianceType.equals(Type_Steam_Oven_Combi);
		} else if (applianceType.equals(Type_Steam_Oven_Combi)) {
			return isSteamOvenCombi(cuType);
		}
		
		// Types outside the microwave and combi variants are not checked here and always match.
		// applianceType must not be null.
		return true;
	}
	
	private static void additionalTypeCheckTest(String applianceType, String cuType) {
		boolean result = additionalTypeCheck(applianceType, cuType);
		System.out.println((result ? "MATCH" : "NO MATCH" ) + " appliance:" + applianceType + ", cuType:" + cuType);
	}
	
	
	/**
	 * Prints the expected result next to each case; the trailing comments show the intended
	 * outcomes.
	 */
	public static void main(String[] args) {
		System.out.println("\nSimulating search for UID of normal oven");
		additionalTypeCheckTest(Type_Oven,"OV_H5000"); // true
		additionalTypeCheckTest(Type_Oven,"OV_H5000_BM"); // false
		System.out.println("\nSimulating search for UID of microwave");
		additionalTypeCheckTest(Type_Oven_Microwave,"OV_H5000"); // false
		additionalTypeCheckTest(Type_Oven_Microwave,"OV_H5000_BM"); // true
		System.out.println("\nSimulating search for UID of steam oven");
		additionalTypeCheckTest(Type_Steam_Oven,"ST_X5000"); // true
		additionalTypeCheckTest(Type_Steam_Oven,"ST_X5000C"); // false
		System.out.println("\nSimulating search for UID of steam oven combi");
		additionalTypeCheckTest(Type_Steam_Oven_Combi,"ST_X5000"); // false
		additionalTypeCheckTest(Type_Steam_Oven_Combi,"ST_X5000C"); // true
	}
	
}
