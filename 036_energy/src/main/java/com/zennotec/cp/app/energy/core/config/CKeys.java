/*
 * Holds the string names of configuration keys, grouped as: MUC connection, tariff history export,
 * meter type names, the gas key, monthly setpoints, rates, per-meter OBIS codes and OBIST period
 * codes. It contains only constants and no logic.
 */
package com.zennotec.cp.app.energy.core.config;

public class CKeys {
	
	/**
	 * Connection and login keys for the MUC, plus the request interval.
	 */
	public static final String MUC_IP_ADDRESS = "MUCIPAddress";
	public static final String MUC_PORT = "MUCPort";
	public static final String MUC_USERNAME = "MUCUserName";
	public static final String MUC_PASSWORD = "MUCPassword";
	public static final String MUC_REQUEST_INTERVAL = "MUCRequestInterval";
	
	public static final String TARIFF_HISTORY_EXPORT_ACTIVE = "TariffHistoryExportActive";
	public static final String TARIFF_HISTORY_EXPORT_PATH = "TariffHistoryExportPath";
	public static final String TARIFF_HISTORY_EXPORT_FILENAME = "TariffHistoryExportFilename";
	public static final String TARIFF_HISTORY_EXPORT_EXTENSION = "TariffHistoryExportExtension";
	
	/**
	 * Eight meter type names, the same count as Settings.NUMBER_OF_ENERGY_TYPES.
	 */
	public static final String METER_TYPE_ELECTRICITY = "Electricity";
	public static final String METER_TYPE_CAR = "Car";
	public static final String METER_TYPE_REFLUX = "Reflux";
	public static final String METER_TYPE_GAS = "Gas";
	public static final String METER_TYPE_WATER_COLD = "WaterCold";
	public static final String METER_TYPE_WATER_WARM = "WaterWarm";
	public static final String METER_TYPE_HEATING_OIL = "HeatingOil";
	public static final String METER_TYPE_DIST_HEATING = "DistrictHeating";
	
	public static final String GAS_K_VALUE = "GasKValuet";
	
	/**
	 * Monthly setpoints exist only for electricity, car and reflux. These are the same three types
	 * that have momentary OBIS keys and underscored rate keys.
	 */
	public static final String SETPOINT_ELECTRICITY_MONTH = "SetpointElectricityMonth";
	public static final String SETPOINT_CAR_MONTH = "SetpointCarMonth";
	public static final String SETPOINT_REFLUX_MONTH = "SetpointRefluxMonth";
	
	/**
	 * The electricity, car and reflux rate keys end with an underscore, while the other five rate
	 * keys do not. Lookups must use each key exactly as written.
	 */
	public static final String RATE_ELECTRICITY = "RateElectricity_";
	public static final String RATE_CAR = "RateCar_";
	public static final String RATE_REFLUX = "RateReflux_";
	public static final String RATE_GAS = "RateGas";
	public static final String RATE_WATER_COLD = "RateWaterCold";
	public static final String RATE_WATER_WARM = "RateWaterWarm";
	public static final String RATE_HEATING_OIL = "RateHeatingOil";
	public static final String RATE_DISTRICT_HEATING = "RateDistrictHeating";
	
	/**
	 * There is a counter key for each of the eight meter types. Only electricity, car and reflux
	 * also have a momentary key.
	 */
	public static final String OBIS_ELECTRICITY_COUNTER = "OBISElectricityCounter";
	public static final String OBIS_ELECTRICITY_MOMENTARY = "OBISElectricityMomentary";
	public static final String OBIS_CAR_COUNTER = "OBISCarCounter";
	public static final String OBIS_CAR_MOMENTARY = "OBISCarMomentary";
	public static final String OBIS_REFLUX_COUNTER = "OBISRefluxCounter";	
	public static final String OBIS_REFLUX_MOMENTARY = "OBISRefluxMomentary";
	public static final String OBIS_GAS_COUNTER = "OBISGasCounter";
	public static final String OBIS_WATER_COLD_COUNTER = "OBISWaterColdCounter";
	public static final String OBIS_WATER_WARM_COUNTER = "OBISWaterWarmCounter";
	public static final String OBIS_HEATING_OIL_COUNTER = "OBISHeatingOilCounter";
	public static final String OBIS_DISTRICT_HEATING_COUNTER = "OBISDistrictHeatingCounter";
	
	/**
	 * Five period keys, from hours to years. The OBIST class in this package holds default codes
	 * for the periods.
	 */
	public static final String OBIST_HOURS = "OBISTHours";
	public static final String OBIST_DAYS = "OBISTDays";
	public static final String OBIST_WEEKS = "OBISTWeeks";
	public static final String OBIST_MONTHS = "OBISTMonths";
	public static final String OBIST_YEARS = "OBISTYears";
	
}
