/*
 * Loads the energy application's settings from the EnergyService into a string-keyed map, exposes
 * them through synchronized getters, and builds tariff history entries that it hands to the
 * TariffManager singleton. The constructor runs init(false), which stores every setting and then
 * loads the tariff history. It reads internal storage first, then external storage if export is
 * active, and otherwise seeds a new history whose entries are due at the epoch. When the service
 * reports a configuration change, configurationUpdated runs init(true) to append entries with the
 * configured due date, then saves the history internally and, if export is active, externally.
 * readTariffHistory and writeTariffHistory import and export the history on a mount point the
 * caller supplies.
 */
package com.zennotec.cp.app.energy.core.config;

import com.zennotec.cp.app.energy.core.controller.TariffConfigurationListener;
import com.zennotec.cp.app.energy.core.controller.TariffHistoryEntry;
import com.zennotec.cp.app.energy.core.controller.TariffManager;
import com.zennotec.cp.app.energy.core.error.ErrorHandler;
import com.zennotec.cp.app.energy.core.util.MyLogger;
import com.zennotec.cp.sys.energy.ConfigurationListener;
import com.zennotec.cp.sys.energy.EnergyService;
import com.zennotec.cp.sys.firmware.FSMount;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Implements ConfigurationListener so that the energy service can call configurationUpdated when
 * settings change.
 */
public class ConfigManager implements ConfigurationListener
{
	/**
	 * Values are Strings, Integers, Floats or Booleans depending on the key, and each getter casts
	 * to the type its setter stored. dispose sets this to null, after which every getter throws
	 * NullPointerException.
	 */
	private HashMap configurationData = new HashMap();
	private EnergyService energyService;
	/**
	 * Logger singleton: each configuration read is logged at finest and each stored value at fine.
	 */
	private MyLogger log = MyLogger.getInstance();
	/**
	 * dispose stops this listener's thread and clears the field when it is non-null.
	 */
	private TariffConfigurationListener tariffConfigurationListener;

	/**
	 * The service must be non-null, because init reads every setting through it and opens history
	 * files through its mount points.
	 */
	public ConfigManager(EnergyService service)
	{
		// Must be assigned before init, because the getString, getInt, getFloat and getBoolean
		// helpers all call energyService.
		energyService = service;
		init(false);
	}

	/**
	 * With configUpdate false (startup), entries are due at the epoch and the history is loaded or
	 * seeded. With true, the due date comes from configuration and entries are appended. Every map
	 * value is stored before the due date is parsed, so an invalid date returns early with the
	 * settings refreshed but no tariff entries made.
	 */
	public void init(boolean configUpdate)
	{
		log.info("ConfigManager", "Reading configuration data...");
		String key = "CP-ENERGY/MUC_IP";
		String mucIP;
		log.finest("ConfigManager", "Config get: "+key);
		// The fallback chain is the configured value, then the system property
		// "bje.cp.energy.muc", then the built-in default.
		mucIP = getString(key, System.getProperty("bje.cp.energy.muc", "10.0.0.2"));

		key = "CP-ENERGY/MUC_PORT";
		log.finest("ConfigManager", "Config get: "+key);
		int mucPort = getInt(key, 7801);

		key = "CP-ENERGY/MUC_USERNAME";
		log.finest("ConfigManager", "Config get: "+key);
		String mucUsername = getString(key, "operator");

		key = "CP-ENERGY/MUC_PASSWORD";
		log.finest("ConfigManager", "Config get: "+key);
		String mucPassword = getString(key, "operator");

		// The four connection values are stored in one call, so after init the getters return one
		// consistent set.
		setMUCInetAddress(mucIP, mucPort, mucUsername, mucPassword);

		key = "CP-ENERGY/MUC_REQUEST_INTERVAL";
		log.finest("ConfigManager", "Config get: "+key);
		// The interval is read as an int but stored as a String, so getMUCRequestInterval returns
		// "10" when the key is unset.
		setMUCRequestInterval(getInt(key, 10));

		key = "CP-ENERGY/OBIS_ELECTRICITY_COUNTER";
		log.finest("ConfigManager", "Config get: "+key);
		// Unlike the electricity defaults, the car, reflux and other OBIS strings below default to
		// "", which the tariff-aware counter getters treat as not configured and answer with "".
		setOBISElectricityCounter(getString((key), "100010801FF"));

		key = "CP-ENERGY/OBIS_ELECTRICITY_MOMENTARY";
		log.finest("ConfigManager", "Config get: "+key);
		setOBISElectricityMomentary(getString((key), "1000F0700FF"));

		key = "CP-ENERGY/OBIS_CAR_COUNTER";
		log.finest("ConfigManager", "Config get: "+key);
		setOBISCarCounter(getString((key), ""));

		key = "CP-ENERGY/OBIS_CAR_MOMENTARY";
		log.finest("ConfigManager", "Config get: "+key);
		setOBISCarMomentary(getString((key), ""));

		key = "CP-ENERGY/OBIS_REFLUX_COUNTER";
		log.finest("ConfigManager", "Config get: "+key);
		setOBISRefluxCounter(getString((key), ""));

		key = "CP-ENERGY/OBIS_REFLUX_MOMENTARY";
		log.finest("ConfigManager", "Config get: "+key);
		setOBISRefluxMomentary(getString((key), ""));

		key = "CP-ENERGY/OBIS_GAS_COUNTER";
		log.finest("ConfigManager", "Config get: "+key);
		setOBISGasCounter(getString((key), ""));

		key = "CP-ENERGY/OBIS_WATER_COLD_COUNTER";
		log.finest("ConfigManager", "Config get: "+key);
		setOBISWaterColdCounter(getString((key), ""));

		key = "CP-ENERGY/OBIS_WATER_WARM_COUNTER";
		log.finest("ConfigManager", "Config get: "+key);
		setOBISWaterWarmCounter(getString((key), ""));

		key = "CP-ENERGY/OBIS_HEATING_OIL_COUNTER";
		log.finest("ConfigManager", "Config get: "+key);
		setOBISHeatingOilCounter(getString((key), ""));

		key = "CP-ENERGY/OBIS_DISTRICT_HEATING_COUNTER";
		log.finest("ConfigManager", "Config get: "+key);
		setOBISDistrictHeatingCounter(getString((key), ""));

		key = "CP-ENERGY/OBIST_HOURS";
		log.finest("ConfigManager", "Config get: "+key);
		setOBISTHours(getString(key, "8181C78612FF"));

		key = "CP-ENERGY/OBIST_DAYS";
		log.finest("ConfigManager", "Config get: "+key);
		setOBISTDays(getString(key, "8181C78613FF"));

		key = "CP-ENERGY/OBIST_WEEKS";
		log.finest("ConfigManager", "Config get: "+key);
		setOBISTWeeks(getString(key, "8181C78615FF"));

		key = "CP-ENERGY/OBIST_MONTHS";
		log.finest("ConfigManager", "Config get: "+key);
		setOBISTMonths(getString(key, "8181C78616FF"));

		key = "CP-ENERGY/OBIST_YEARS";
		log.finest("ConfigManager", "Config get: "+key);
		setOBISTYears(getString(key, "8181C78617FF"));

		// getBoolean yields false for a missing key, so history export stays off unless it is
		// configured.
		key = "CP-ENERGY/EXPORT_ACTIVE";
		log.finest("ConfigManager", "Config get: "+key);
		boolean active = getBoolean(key);

		key = "CP-ENERGY/EXPORT_PATH";
		log.finest("ConfigManager", "Config get: "+key);
		String path = getString((key), "SD");

		key = "CP-ENERGY/EXPORT_FILENAME";
		log.finest("ConfigManager", "Config get: "+key);
		String filename = getString((key), "tariff_history");

		key = "CP-ENERGY/EXPORT_FILENAME_EXTENSION";
		log.finest("ConfigManager", "Config get: "+key);
		String extension = getString((key), ".dat");

		// These four values define both the internal and the external history file: with the
		// defaults, both are opened as "tariff_history" + ".dat" under path "SD".
		setTariffHistoryStorage(active, path, filename, extension);

		key = "CP-ENERGY/SETPOINT_ELECTRICITY";
		log.finest("ConfigManager", "Config get: "+key);
		// Setpoints and the K-value become 0 when unset, because getFloat returns 0 for a missing
		// key.
		setSetpointElectricityYear(getFloat(key));

		key = "CP-ENERGY/SETPOINT_CAR";
		log.finest("ConfigManager", "Config get: "+key);
		setSetpointCarYear(getFloat(key));

		key = "CP-ENERGY/SETPOINT_REFLUX";
		log.finest("ConfigManager", "Config get: "+key);
		setSetpointRefluxYear(getFloat(key));

		key = "CP-ENERGY/K-VALUE";
		log.finest("ConfigManager", "Config get: "+key);
		setGasKValue(getFloat(key));

		key = "CP-ENERGY/$METERS_NUMBER";
		log.finest("ConfigManager", "Config get: "+key);
		// Defaults to 1 meter. With 0 or a negative count the loop never runs, so no meter ID or
		// rate is stored in this pass.
		int metersCount = getInt(key, 1);

		// Reassigned for each active meter. Inactive meters are skipped completely, so their rates
		// keep whatever an earlier init stored, or are absent and read as 0.
		int meterType = -1;
		for(int i = 1; i<=metersCount; i++)
		{
			key = "CP-ENERGY/METER"+i+"/METER_ACTIVE";
			log.finest("ConfigManager", "Config get: "+key);
			if(getBoolean(key))
			{
				key = "CP-ENERGY/METER"+i+"/METER_TYPE";
				log.finest("ConfigManager", "Config get: "+key);
				// A missing METER_TYPE counts as type 1. Type numbers 1 to 8 match the energyForm
				// numbers later passed to TariffManager for the same energy form.
				meterType = getInt(key, 1);

				key = "CP-ENERGY/METER"+i+"/METER_ID";
				log.finest("ConfigManager", "Config get: "+key);
				String meterID = getString((key), "");

				// Types 1 to 3 read nine rates, METER_RATE_1 to METER_RATE_9, and types 4 to 8
				// read only METER_RATE_1. Any other type stores nothing, not even its meter ID. If
				// two active meters share a type, the later one overwrites the earlier one's ID
				// and rates.
				switch(meterType)
				{
					case 1:
						setMeterID("Electricity", meterID);
						for(int j = 1; j<=9; j++)
						{
							key = "CP-ENERGY/METER"+i+"/METER_RATE_"+j;
							log.finest("ConfigManager", "Config get: "+key);
							// j-1 maps the one-based configuration numbering onto zero-based map
							// keys: METER_RATE_1 is stored as "RateElectricity_0" and METER_RATE_9
							// as "RateElectricity_8".
							setRateElectricity(j-1, getFloat(key));
						}
						break;
					case 2:
						setMeterID("Car", meterID);
						for(int j = 1; j<=9; j++)
						{
							key = "CP-ENERGY/METER"+i+"/METER_RATE_"+j;
							log.finest("ConfigManager", "Config get: "+key);
							setRateCar(j-1, getFloat(key));
						}
						break;
					case 3:
						setMeterID("Reflux", meterID);
						for(int j = 1; j<=9; j++)
						{
							key = "CP-ENERGY/METER"+i+"/METER_RATE_"+j;
							log.finest("ConfigManager", "Config get: "+key);
							setRateReflux(j-1, getFloat(key));
						}
						break;
					case 4:
						setMeterID("Gas", meterID);
						key = "CP-ENERGY/METER"+i+"/METER_RATE_"+1;
						log.finest("ConfigManager", "Config get: "+key);
						setRateGas(getFloat(key));
						break;
					case 5:
						setMeterID("WaterCold", meterID);
						key = "CP-ENERGY/METER"+i+"/METER_RATE_"+1;
						log.finest("ConfigManager", "Config get: "+key);
						setRateWaterCold(getFloat(key));
						break;
					case 6:
						setMeterID("WaterWarm", meterID);
						key = "CP-ENERGY/METER"+i+"/METER_RATE_"+1;
						log.finest("ConfigManager", "Config get: "+key);
						setRateWaterWarm(getFloat(key));
						break;
					case 7:
						setMeterID("HeatingOil", meterID);
						key = "CP-ENERGY/METER"+i+"/METER_RATE_"+1;
						log.finest("ConfigManager", "Config get: "+key);
						setRateHeatingOil(getFloat(key));
						break;
					case 8:
						setMeterID("DistrictHeating", meterID);
						key = "CP-ENERGY/METER"+i+"/METER_RATE_"+1;
						log.finest("ConfigManager", "Config get: "+key);
						setRateDistrictHeating(getFloat(key));
						break;
				}
			}
		}

		// Due dates in configuration must be a two-digit day, month and year separated by hyphens.
		// The parsed Date is midnight local time of that day.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yy");
		Date dueDate = null;
		if(!configUpdate)
		{
			// Date(0) is the epoch, so this startup entry predates any dated entry appended later.
			// It is only used to seed a history when no stored one can be read.
			dueDate = new Date(0);
			log.fine("ConfigManager", "Setting initial tariff due date to "+dueDate);
		}
		else
		{
			key = "CP-ENERGY/TARIFF_DUE_DATE";
			log.finest("ConfigManager", "Config get: "+key);
			String dateString = getString(key, "");
			log.fine("ConfigManager", "Tariff due date: "+dateString);
			try
			{
				// Without a configured due date the new tariff starts today
				if(dateString.equalsIgnoreCase("") && configUpdate)
				{
					// Sets the time to 00:00:01 of the current day. Milliseconds are not set, so
					// they keep the value taken from new Date().
					Calendar cal = (Calendar) Calendar.getInstance().clone();
					cal.setTime(new Date());
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 1);
					dueDate = cal.getTime();
				}
				else
				{
					// A string that cannot be parsed is logged, and no tariff entries are
					// appended.
					dueDate = dateFormat.parse(dateString);
				}
			}
			catch (ParseException e)
			{
				// Returning here skips building entries and writing them to TariffManager.
				// configurationUpdated still goes on to save the unchanged history afterwards.
				log.severe("ConfigManager", "Invalid tariff due date: "+dateString);
				return;
			}
		}

		// Rates are read back from the map rather than from the loop above, so a form without an
		// active meter in this configuration uses its last stored rate, or 0. Each float is
		// widened to double.
		double[] tariffSetElectricity = {getRateElectricity(0),
			getRateElectricity(1),getRateElectricity(2),getRateElectricity(3),
			getRateElectricity(4),getRateElectricity(5),getRateElectricity(6),
			getRateElectricity(7),getRateElectricity(8)
		};

		double[] tariffSetCar = {getRateCar(0),
			getRateCar(1),getRateCar(2),getRateCar(3),
			getRateCar(4),getRateCar(5),getRateCar(6),
			getRateCar(7),getRateCar(8)
		};

		double[] tariffSetReflux = {getRateReflux(0),
			getRateReflux(1),getRateReflux(2),getRateReflux(3),
			getRateReflux(4),getRateReflux(5),getRateReflux(6),
			getRateReflux(7),getRateReflux(8)
		};

		// Forms with a single rate get one-element arrays, matching the single METER_RATE_1 read
		// in the switch.
		double[] tariffSetGas = {getRateGas()};
		double[] tariffSetWaterCold = {getRateWaterCold()};
		double[] tariffSetWaterWarm = {getRateWaterWarm()};
		double[] tariffSetHeatingOil = {getRateHeatingOil()};
		double[] tariffSetDistrictHeating = {getRateDistrictHeating()};

		// All eight entries share the same dueDate instance and are built even when only some
		// meters are active.
		TariffHistoryEntry newEntryElectricity = new TariffHistoryEntry(dueDate, tariffSetElectricity);
		TariffHistoryEntry newEntryCar = new TariffHistoryEntry(dueDate, tariffSetCar);
		TariffHistoryEntry newEntryReflux = new TariffHistoryEntry(dueDate, tariffSetReflux);
		TariffHistoryEntry newEntryGas = new TariffHistoryEntry(dueDate, tariffSetGas);
		TariffHistoryEntry newEntryWaterWarm = new TariffHistoryEntry(dueDate, tariffSetWaterWarm);
		TariffHistoryEntry newEntryWaterCold = new TariffHistoryEntry(dueDate, tariffSetWaterCold);
		TariffHistoryEntry newEntryHeatingOil = new TariffHistoryEntry(dueDate, tariffSetHeatingOil);
		TariffHistoryEntry newEntryDistrictHeating = new TariffHistoryEntry(dueDate, tariffSetDistrictHeating);

		if(!configUpdate)
		{
			// Try the internal history first, then the external one, else start a new history
			try
			{
				// A false return means TariffManager rejected the content. Throwing
				// FileNotFoundException, an IOException, sends an invalid file down the same
				// fallback as a missing file or a failed mount.
				if(!readInternalHistory())
				{
					log.warning("ConfigManager", "Internal history file invalid!");
					throw new FileNotFoundException();
				}
			}
			catch (IOException e)
			{
				try
				{
					// When export is inactive, external storage is never touched and control goes
					// straight to seeding a new history.
					if(!getTariffHistoryActive())
					{
						log.info("ConfigManager", "External history deactivated");
						throw new FileNotFoundException();
					}

					log.info("ConfigManager", "External history file activated");
					if(!readExternalHistory())
					{
						log.warning("ConfigManager", "External history file invalid");
						throw new FileNotFoundException();
					}
				}
				catch (IOException ex)
				{
					log.info("ConfigManager", "Did not find a history. Intializing new one...");
					boolean failed = false;
					// The energyForm numbers 1 to 8 follow the meter-type numbering. All eight
					// forms are attempted even after one fails, and a single severe log line
					// reports any failure.
					if(!initializeTariffHistory(newEntryElectricity, 1))
					{
						failed = true;
					}
					if(!initializeTariffHistory(newEntryCar, 2))
					{
						failed = true;
					}
					if(!initializeTariffHistory(newEntryReflux, 3))
					{
						failed = true;
					}
					if(!initializeTariffHistory(newEntryGas, 4))
					{
						failed = true;
					}
					if(!initializeTariffHistory(newEntryWaterCold, 5))
					{
						failed = true;
					}
					if(!initializeTariffHistory(newEntryWaterWarm, 6))
					{
						failed = true;
					}
					if(!initializeTariffHistory(newEntryHeatingOil, 7))
					{
						failed = true;
					}
					if(!initializeTariffHistory(newEntryDistrictHeating, 8))
					{
						failed = true;
					}
					if(failed)
					{
						log.severe("ConfigManager", "Could not write tariff information!");
					}
				}
			}
		}
		else
		{
			boolean failed = false;
			// The update path appends with addEntry instead of addInitialEntry. As in the seeding
			// path, every form is tried and failures are summed into one log line.
			if(!writeToTariffHistory(newEntryElectricity, 1))
			{
				failed = true;
			}
			if(!writeToTariffHistory(newEntryCar, 2))
			{
				failed = true;
			}
			if(!writeToTariffHistory(newEntryReflux, 3))
			{
				failed = true;
			}
			if(!writeToTariffHistory(newEntryGas, 4))
			{
				failed = true;
			}
			if(!writeToTariffHistory(newEntryWaterCold, 5))
			{
				failed = true;
			}
			if(!writeToTariffHistory(newEntryWaterWarm, 6))
			{
				failed = true;
			}
			if(!writeToTariffHistory(newEntryHeatingOil, 7))
			{
				failed = true;
			}
			if(!writeToTariffHistory(newEntryDistrictHeating, 8))
			{
				failed = true;
			}
			if(failed)
			{
				log.severe("ConfigManager", "Could not write tariff information!");
			}
		}
	}

	private void setMUCInetAddress(String mucIP, int mucPort, String mucUsername, String mucPassword)
	{
		log.fine("ConfigManager", "MUC IP address: "+mucIP);
		configurationData.put("MUCIPAddress", mucIP);
		log.fine("ConfigManager", "MUC port number: "+mucPort);
		configurationData.put("MUCPort", new Integer(mucPort));
		log.fine("ConfigManager", "MUC username: "+mucUsername);
		configurationData.put("MUCUserName", mucUsername);
		// Only the log output is masked. The map keeps the real value for getMUCPassword.
		log.fine("ConfigManager", "MUC password: ****");
		configurationData.put("MUCPassword", mucPassword);
	}

	public synchronized String getMUCIPAddress()
	{
		return (String) configurationData.get("MUCIPAddress");
	}

	public synchronized int getMUCPort()
	{
		// Unboxes the Integer stored by setMUCInetAddress. This runs in init before any early
		// return, so the value exists from construction until dispose.
		return ((Integer)configurationData.get("MUCPort")).intValue();
	}

	public synchronized String getMUCUsername()
	{
		return (String) configurationData.get("MUCUserName");
	}

	public synchronized String getMUCPassword()
	{
		return (String) configurationData.get("MUCPassword");
	}

	private void setMUCRequestInterval(int interval)
	{
		log.fine("ConfigManager", "MUC request interval: "+interval);
		configurationData.put("MUCRequestInterval", new Integer(interval).toString());
	}

	public synchronized String getMUCRequestInterval()
	{
		return (String) configurationData.get("MUCRequestInterval");
	}

	private void setOBISElectricityCounter(String obis)
	{
		log.fine("ConfigManager", "OBIS electricity counter: "+ obis);
		configurationData.put("OBISElectricityCounter", obis);
	}

	/**
	 * Returns the configured string with its last three characters replaced by the tariff number
	 * and "FF". For example, with the default "100010801FF" (11 characters) and tariff 2,
	 * substring(0, 8) is "10001080" and the result is "100010802FF". A tariff of 10 or more makes
	 * the result one character longer. getString never returns null here, so obis is non-null
	 * after init.
	 */
	public synchronized String getOBISElectricityCounter(int tariff)
	{
		String obis = (String) configurationData.get("OBISElectricityCounter");
		if(!obis.equalsIgnoreCase(""))
		{
			// Replace the tariff digit before the trailing "FF"
			return obis.substring(0, obis.length()-3) + tariff + "FF";
		}
		return "";
	}

	private void setOBISElectricityMomentary(String obis)
	{
		log.fine("ConfigManager", "OBIS electricity momentary: "+obis);
		configurationData.put("OBISElectricityMomentary", obis);
	}

	public synchronized String getOBISElectricityMomentary()
	{
		return (String) configurationData.get("OBISElectricityMomentary");
	}

	private void setOBISCarCounter(String obis)
	{
		log.fine("ConfigManager", "OBIS car counter: "+ obis);
		configurationData.put("OBISCarCounter", obis);
	}

	/**
	 * Same tariff substitution as getOBISElectricityCounter, but the car counter defaults to "",
	 * which returns "" for any tariff.
	 */
	public synchronized String getOBISCarCounter(int tariff)
	{
		String obis = (String) configurationData.get("OBISCarCounter");
		if(!obis.equalsIgnoreCase(""))
		{
			return obis.substring(0, obis.length()-3) + tariff + "FF";
		}
		return "";
	}

	private void setOBISCarMomentary(String obis)
	{
		log.fine("ConfigManager", "OBIS car momentary: "+obis);
		configurationData.put("OBISCarMomentary", obis);
	}

	public synchronized String getOBISCarMomentary()
	{
		return (String) configurationData.get("OBISCarMomentary");
	}

	private void setOBISRefluxCounter(String obis)
	{
		log.fine("ConfigManager", "OBIS reflux counter: "+ obis);
		configurationData.put("OBISRefluxCounter", obis);
	}

	/**
	 * Same tariff substitution as getOBISElectricityCounter, returning "" when the reflux counter
	 * is unset.
	 */
	public synchronized String getOBISRefluxCounter(int tariff)
	{
		String obis = (String) configurationData.get("OBISRefluxCounter");
		if(!obis.equalsIgnoreCase(""))
		{
			return obis.substring(0, obis.length()-3) + tariff + "FF";
		}
		return "";
	}

	private void setOBISRefluxMomentary(String obis)
	{
		log.fine("ConfigManager", "OBIS reflux momentary: "+obis);
		configurationData.put("OBISRefluxMomentary", obis);
	}

	public synchronized String getOBISRefluxMomentary()
	{
		return (String) configurationData.get("OBISRefluxMomentary");
	}

	private void setOBISGasCounter(String obis)
	{
		log.fine("ConfigManager", "OBIS gas counter: "+obis);
		configurationData.put("OBISGasCounter", obis);
	}

	/**
	 * Gas and the remaining single-rate counters are returned unchanged, without tariff
	 * substitution, and are "" when unset.
	 */
	public synchronized String getOBISGasCounter()
	{
		return (String) configurationData.get("OBISGasCounter");
	}

	private void setOBISWaterColdCounter(String obis)
	{
		log.fine("ConfigManager", "OBIS water cold counter: "+obis);
		configurationData.put("OBISWaterColdCounter", obis);
	}

	public synchronized String getOBISWaterColdCounter()
	{
		return (String) configurationData.get("OBISWaterColdCounter");
	}

	private void setOBISWaterWarmCounter(String obis)
	{
		log.fine("ConfigManager", "OBIS water warm counter: "+obis);
		configurationData.put("OBISWaterWarmCounter", obis);
	}

	public synchronized String getOBISWaterWarmCounter()
	{
		return (String) configurationData.get("OBISWaterWarmCounter");
	}

	private void setOBISHeatingOilCounter(String obis)
	{
		log.fine("ConfigManager", "OBIS heating oil counter: "+obis);
		configurationData.put("OBISHeatingOilCounter", obis);
	}

	public synchronized String getOBISHeatingOilCounter()
	{
		return (String) configurationData.get("OBISHeatingOilCounter");
	}

	private void setOBISDistrictHeatingCounter(String obis)
	{
		log.fine("ConfigManager", "OBIS district heating counter: "+obis);
		configurationData.put("OBISDistrictHeatingCounter", obis);
	}

	public synchronized String getOBISDistrictHeatingCounter()
	{
		return (String) configurationData.get("OBISDistrictHeatingCounter");
	}

	/**
	 * Called only from init, so it runs on whichever thread constructs the object or delivers
	 * configurationUpdated.
	 */
	private synchronized void setOBISTHours(String obisT)
	{
		log.fine("ConfigManager", "OBIS-T hours: "+obisT);
		configurationData.put("OBISTHours", obisT);
	}

	public synchronized String getOBISTHours()
	{
		return (String) configurationData.get("OBISTHours");
	}

	private synchronized void setOBISTDays(String obisT)
	{
		log.fine("ConfigManager", "OBIS-T days: "+obisT);
		configurationData.put("OBISTDays", obisT);
	}

	public synchronized String getOBISTDays()
	{
		return (String) configurationData.get("OBISTDays");
	}

	private synchronized void setOBISTWeeks(String obisT)
	{
		log.fine("ConfigManager", "OBIS-T weeks: "+obisT);
		configurationData.put("OBISTWeeks", obisT);
	}

	public synchronized String getOBISTWeeks()
	{
		return (String) configurationData.get("OBISTWeeks");
	}

	private synchronized void setOBISTMonths(String obisT)
	{
		log.fine("ConfigManager", "OBIS-T months: "+obisT);
		configurationData.put("OBISTMonths", obisT);
	}

	/**
	 * Reads the "OBISTMonths" value stored by setOBISTMonths.
	 */
	public synchronized String getOBISTMontsh()
	{
		return (String) configurationData.get("OBISTMonths");
	}

	private synchronized void setOBISTYears(String obisT)
	{
		log.fine("ConfigManager", "OBIS-T years: "+obisT);
		configurationData.put("OBISTYears", obisT);
	}

	public synchronized String getOBISTYears()
	{
		return (String) configurationData.get("OBISTYears");
	}

	/**
	 * These four values are read back by getTariffHistoryActive, getTarifHistoryPath and
	 * getTarifHistoryFilename whenever a history file is opened.
	 */
	private void setTariffHistoryStorage(boolean active, String path, String filename, String extension)
	{
		log.fine("ConfigManager", "Tariff history storage active: " +active);
		log.fine("ConfigManager", "Tariff history storage path: " +path);
		log.fine("ConfigManager", "Tariff history storage filename: " +filename);
		log.fine("ConfigManager", "Tariff history storage filename extension: " +extension);
		configurationData.put("TariffHistoryExportActive", new Boolean(active));
		configurationData.put("TariffHistoryExportPath", path);
		configurationData.put("TariffHistoryExportFilename", filename);
		configurationData.put("TariffHistoryExportExtension", extension);
	}

	public synchronized boolean getTariffHistoryActive()
	{
		return ((Boolean)configurationData.get("TariffHistoryExportActive")).booleanValue();
	}

	/**
	 * Joins the name and extension without a separator, so the extension must carry its own dot,
	 * as the default ".dat" does.
	 */
	public synchronized String getTarifHistoryFilename()
	{
		String filename = (String)configurationData.get("TariffHistoryExportFilename");
		String extension = (String)configurationData.get("TariffHistoryExportExtension");
		return filename+extension;
	}

	public synchronized String getTarifHistoryPath()
	{
		return (String)configurationData.get("TariffHistoryExportPath");
	}

	private void setMeterID(String meterType, String id)
	{
		log.fine("ConfigManager", meterType + " meter ID: " +id);
		// The key is "METER_ID_" plus the form name used in init, for example
		// "METER_ID_Electricity". getMeterID returns null for a form whose meter was never active.
		configurationData.put("METER_ID_"+meterType, id);
	}

	public synchronized String getMeterID(String meterType)
	{
		return (String)configurationData.get("METER_ID_"+meterType);
	}

	private void setSetpointElectricityYear(float value)
	{
		log.fine("ConfigManager", "Setpoint electricity: " +value);
		// The value is stored under a key that only getSetpointElectricityYear reads, so that
		// getter must use the same key string.
		configurationData.put("SetpointElectricityMonth", new Float(value));
	}

	public synchronized float getSetpointElectricityYear()
	{
		return ((Float)configurationData.get("SetpointElectricityMonth")).floatValue();
	}

	private void setSetpointCarYear(float value)
	{
		log.fine("ConfigManager", "Setpoint car: " +value);
		configurationData.put("SetpointCarMonth", new Float(value));
	}

	public synchronized float getSetpointCarYear()
	{
		return ((Float)configurationData.get("SetpointCarMonth")).floatValue();
	}

	private void setSetpointRefluxYear(float value)
	{
		log.fine("ConfigManager", "Setpoint reflux: " +value);
		configurationData.put("SetpointRefluxMonth", new Float(value));
	}

	public synchronized float getSetpointRefluxYear()
	{
		return ((Float)configurationData.get("SetpointRefluxMonth")).floatValue();
	}

	private void setGasKValue(float value)
	{
		log.fine("ConfigManager", "Gas k value: " +value);
		// The key string here must match the one in getGasKValue exactly, or the getter's unboxing
		// throws NullPointerException.
		configurationData.put("GasKValuet", new Float(value));
	}

	public synchronized float getGasKValue()
	{
		return ((Float)configurationData.get("GasKValuet")).floatValue();
	}

	private void setRateElectricity(int rateNumber, float value)
	{
		log.fine("ConfigManager", "Electricity rate " +rateNumber+": "+value);
		configurationData.put("RateElectricity_"+rateNumber, new Float(value));
	}

	/**
	 * Returns 0 for an index that was never stored, such as 9 or above, or for a form with no
	 * active meter so far. This lets init build all nine-element arrays without null checks.
	 */
	public synchronized float getRateElectricity(int rateNumber)
	{
		Object o = configurationData.get("RateElectricity_"+rateNumber);
		if(o != null)
		{
			return ((Float)o).floatValue();
		}
		return 0f;
	}

	private void setRateCar(int rateNumber, float value)
	{
		log.fine("ConfigManager", "Car rate " +rateNumber+": "+value);
		configurationData.put("RateCar_"+rateNumber, new Float(value));
	}

	public synchronized float getRateCar(int rateNumber)
	{
		Object o = configurationData.get("RateCar_"+rateNumber);
		if(o != null)
		{
			return ((Float)o).floatValue();
		}
		return 0f;
	}

	private void setRateReflux(int rateNumber, float value)
	{
		log.fine("ConfigManager", "Reflux rate " +rateNumber+": "+value);
		configurationData.put("RateReflux_"+rateNumber, new Float(value));
	}

	public synchronized float getRateReflux(int rateNumber)
	{
		Object o = configurationData.get("RateReflux_"+rateNumber);
		if(o != null)
		{
			return ((Float)o).floatValue();
		}
		return 0f;
	}

	private void setRateGas(float value)
	{
		log.fine("ConfigManager", "Gas rate: " +value);
		configurationData.put("RateGas", new Float(value));
	}

	/**
	 * Like the other rate getters, this returns 0 rather than failing when no gas meter has been
	 * configured.
	 */
	public synchronized float getRateGas()
	{
		Object o = configurationData.get("RateGas");
		if(o != null)
		{
			return ((Float)o).floatValue();
		}
		return 0f;
	}

	private void setRateWaterCold(float value)
	{
		log.fine("ConfigManager", "Water cold rate: " +value);
		configurationData.put("RateWaterCold", new Float(value));
	}

	public synchronized float getRateWaterCold()
	{
		Object o = configurationData.get("RateWaterCold");
		if(o != null)
		{
			return ((Float)o).floatValue();
		}
		return 0f;
	}

	private void setRateWaterWarm(float value)
	{
		log.fine("ConfigManager", "Water warm rate: " +value);
		configurationData.put("RateWaterWarm", new Float(value));
	}

	public synchronized float getRateWaterWarm()
	{
		Object o = configurationData.get("RateWaterWarm");
		if(o != null)
		{
			return ((Float)o).floatValue();
		}
		return 0f;
	}

	private void setRateHeatingOil(float value)
	{
		log.fine("ConfigManager", "Heating oil rate: " +value);
		configurationData.put("RateHeatingOil", new Float(value));
	}

	public synchronized float getRateHeatingOil()
	{
		Object o = configurationData.get("RateHeatingOil");
		if(o != null)
		{
			return ((Float)o).floatValue();
		}
		return 0f;
	}

	private void setRateDistrictHeating(float value)
	{
		log.fine("ConfigManager", "District heating rate: " +value);
		configurationData.put("RateDistrictHeating", new Float(value));
	}

	public synchronized float getRateDistrictHeating()
	{
		Object o = configurationData.get("RateDistrictHeating");
		if(o != null)
		{
			return ((Float)o).floatValue();
		}
		return 0f;
	}

	/**
	 * The order matters: init(true) appends the new entries before the history is saved, so the
	 * saved files include them. An internal write failure is ignored without any log or dialog,
	 * while an external failure shows a warning dialog.
	 */
	public void configurationUpdated()
	{
		log.fine("ConfigManager", "Configuration changed by user");
		init(true);
		try
		{
			writeInternalHistory();
		}
		catch (Exception e)
		{
		}
		if(getTariffHistoryActive())
		{
			try
			{
				writeExternalHistory();
			}
			catch (Exception e)
			{
				ErrorHandler.getInstance().showWarningDialog(ErrorHandler.WARNING_NO_TARIFFHISTORY);
			}
		}
	}

	/**
	 * Returns TariffManager's verdict on the file content. Mount and open failures propagate as
	 * IOException to init's fallback chain.
	 */
	private boolean readInternalHistory()
		throws FileNotFoundException, IOException
	{
		FSMount mountPoint = energyService.mountInternalPoint(getTarifHistoryPath());
		DataInputStream in = new DataInputStream(mountPoint.openInput(getTarifHistoryFilename()));
		boolean returnValue = TariffManager.getInstance().readHistory(in);
		in.close();
		log.fine("ConfigManager", "Read internal history");
		mountPoint.unmount();
		return returnValue;
	}

	/**
	 * Reads the external history from the same path and file name as the internal one, so both
	 * copies share one naming scheme.
	 */
	private boolean readExternalHistory()
		throws FileNotFoundException, IOException
	{
		FSMount mountPoint = energyService.mountExternalPoint(getTarifHistoryPath());
		DataInputStream in = new DataInputStream(mountPoint.openInput(getTarifHistoryFilename()));
		boolean returnValue = TariffManager.getInstance().readHistory(in);
		in.close();
		log.fine("ConfigManager", "Read external history");
		mountPoint.unmount();
		return returnValue;
	}

	/**
	 * Overwrites the internal history with TariffManager's current state. configurationUpdated
	 * swallows any exception thrown here.
	 */
	private void writeInternalHistory() throws FileNotFoundException, IOException
	{
		FSMount mountPoint = energyService.mountInternalPoint(getTarifHistoryPath());
		DataOutputStream out = new DataOutputStream(mountPoint.openOutput(getTarifHistoryFilename()));
		TariffManager.getInstance().saveHistory(out);
		out.close();
		log.fine("ConfigManager", "Wrote internal history");
	}

	/**
	 * Exceptions propagate to configurationUpdated, which turns them into the no-tariff-history
	 * warning dialog.
	 */
	private void writeExternalHistory() throws FileNotFoundException, IOException
	{
		FSMount mountPoint = energyService.mountExternalPoint(getTarifHistoryPath());
		DataOutputStream out = new DataOutputStream(mountPoint.openOutput(getTarifHistoryFilename()));
		TariffManager.getInstance().saveHistory(out);
		out.close();
		mountPoint.unmount();
		log.fine("ConfigManager", "Wrote external history");
	}

	/**
	 * The boolean from TariffManager.addEntry is what init collects into its single failure flag.
	 */
	private boolean writeToTariffHistory(TariffHistoryEntry newEntry, int energyForm)
	{
		return TariffManager.getInstance().addEntry(newEntry, energyForm);
	}

	/**
	 * Used only at startup when no stored history could be read, so the seeded entries carry the
	 * epoch due date.
	 */
	private boolean initializeTariffHistory(TariffHistoryEntry newEntry, int energyForm)
	{
		return TariffManager.getInstance().addInitialEntry(newEntry, energyForm);
	}

	/**
	 * After this, getters and init dereference the cleared fields and throw NullPointerException,
	 * so dispose must be the last call on the instance.
	 */
	public void dispose()
	{
		energyService = null;
		configurationData = null;
		if(tariffConfigurationListener!=null)
		{
			tariffConfigurationListener.stopThread();
			tariffConfigurationListener = null;
		}
	}

	private float getFloat(String parameter)
	{
		// The service must return a Double for numeric keys. Any other non-null type throws
		// ClassCastException, and a missing key gives 0.
		Double result = (Double) energyService.getConfigurationValue(parameter);
		if (result == null)
		{
			return 0;
		}
		return result.floatValue();
	}

	private String getString(String parameter, String defaultValue)
	{
		// The default applies only to a missing key. An empty string from configuration is
		// returned as is, and for OBIS counters it then means not configured.
		String result = (String) energyService.getConfigurationValue(parameter);
		if (result == null)
		{
			return defaultValue;
		}
		return result;
	}

	private int getInt(String parameter, int defaultValue)
	{
		// Accepts any Number and truncates through intValue: for example, a stored 7.9 becomes
		// port or count 7.
		Number result = (Number)energyService.getConfigurationValue(parameter);
		if (result == null)
		{
			return defaultValue;
		}
		return result.intValue();
	}

	private boolean getBoolean(String parameter)
	{
		// A missing key gives false, which disables meters and export unless they are set
		// explicitly.
		Boolean result = (Boolean)energyService.getConfigurationValue(parameter);
		if (result == null)
		{
			return false;
		}
		return result.booleanValue();
	}

	/**
	 * Imports a history file from the caller's mount into TariffManager. Rejected content shows
	 * the corrupt-file error dialog but still closes the stream and unmounts. An I/O failure shows
	 * the no-tariff-history warning instead.
	 */
	public void readTariffHistory(
		FSMount mountPoint, String selectedFile)
	{
		try
		{
			DataInputStream in = new DataInputStream(mountPoint.openInput(selectedFile));
			boolean result = TariffManager.getInstance().readHistory(in);
			if(!result)
			{
				MyLogger.getInstance().warning("ConfigManager", "Invalid tariff history file.");
				ErrorHandler.getInstance().showErrorMessageDialog(ErrorHandler.ERROR_TARIFFHISTORY_CORRUPT);
			}
			in.close();
			mountPoint.unmount();
		}
		catch (IOException e)
		{
			MyLogger.getInstance().warning("ConfigManager", "Could not import tariff history file.");
			ErrorHandler.getInstance().showWarningDialog(ErrorHandler.WARNING_NO_TARIFFHISTORY);
		}
	}

	/**
	 * Exports to selectedFolder plus the platform separator plus
	 * Settings.TARIFF_HISTORY_EXPORT_FILENAME, not to the configured history name, and unmounts
	 * after a successful write.
	 */
	public void writeTariffHistory(
		FSMount mountPoint, String selectedFolder)
	{
		try
		{
			DataOutputStream out = new DataOutputStream(
				mountPoint.openOutput(selectedFolder+File.separator+Settings.TARIFF_HISTORY_EXPORT_FILENAME));
			TariffManager.getInstance().saveHistory(out);
			out.close();
			mountPoint.unmount();
		}
		catch (IOException e)
		{
			// Any failure in opening, saving or closing lands here, and only a warning dialog and
			// a log line report it to the user.
			ErrorHandler.getInstance().showWarningDialog(ErrorHandler.WARNING_NO_TARIFFHISTORY);
			MyLogger.getInstance().warning("ConfigManager", "Could not export tariff history file.");
		}
	}
}
