/*
 * Keeps one alarm circuit's sensor list together with its monitored flags and stores them in a
 * custom database. The constructor builds the entries and restores stored flags via loadFromDB.
 * Each setter checks the armed state and sensor readiness, writes all flags back through saveInDB
 * and refreshes the wrapper's view. Live on and fault state come from the shared
 * SensorsStateManager, indexed by sensor id.
 */
package com.zennotec.cp.app.alarmcu.impl.logic;

import com.zennotec.cp.app.alarmcu.impl.Activator;
import com.zennotec.cp.app.alarmcu.Circuit;
import com.zennotec.cp.app.alarmcu.impl.Logger;
import com.zennotec.cp.app.alarmcu.SensorInfo;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

public class CircuitImpl implements Circuit
{
	private int id;
	private SensorInfoImpl[] sensors;
	/**
	 * The constructor replaces this, so a circuit without sensors starts unmonitored.
	 */
	boolean circuitMonitored = true;

	private Activator activator;

	private SensorsStateManager stateManager;

	private AlarmCUWrapper wrapper;

	public CircuitImpl(int circuitId, int[] sensors, SensorsStateManager stateManager, Activator activator, AlarmCUWrapper wrapper)
	{
		this.wrapper = wrapper;

		this.sensors = new SensorInfoImpl[sensors.length];
		circuitMonitored = sensors.length > 0;

		for (int i = 0; i < this.sensors.length; i++)
		{
			this.sensors[i] = new SensorInfoImpl(sensors[i], stateManager);
		}

		id = circuitId;

		this.stateManager = stateManager;

		this.activator = activator;

		// Runs after id, activator and the entries are set because it reads all three; stored
		// flags then replace the defaults.
		loadFromDB();

		String debugSensors = "";

		for (int i = 0; i < this.sensors.length; i++)
		{
			debugSensors += sensors[i] + ",";
		}

		Logger.debug("Created circuit: " + circuitId + ", sensors count=" + sensors.length + ":" + debugSensors);
	}

	public int getId()
	{
		return id;
	}

	public boolean isCircuitMonitored()
	{
		return circuitMonitored;
	}

	public void setCircuitMonitored(boolean monitored)
	{
		try
		{
			// Nothing changed
			if (monitored == circuitMonitored) return;

			// With a positive arm time, there are two cases. If the system is not armed, arm()
			// only checks that every monitored sensor is ready, and the flag changes in either
			// direction only if they are. If the system is armed, this circuit is monitored and
			// the request is to unmonitor it, which is refused.
			if (wrapper.getArmTime() > 0)
			{
				if (!this.armed() || !monitored)
				{
					if (!this.armed() || monitored)
					{
						if (!arm())
						{
							Logger.error("Trying to monitor not ready circuit in armed state!!!");
							return;
						}
						// Ok set monitored
						circuitMonitored = monitored;

						saveInDB();
					} else
					{
						Logger.error("Trying to unmonitor circuit when armed!!!");
					}
				} else
				{
					// Remain monitored - all fine
				}
			} else
			{
				circuitMonitored = monitored;

				saveInDB();
			}
		} finally
		{
			// Runs on every path, including the early returns.
			wrapper.refreshView();
		}
	}

	public void setMonitoredSensor(int sensorId, boolean monitored, boolean permanently)
	{
		for (int i = 0; i < this.sensors.length; i++)
		{
			SensorInfoImpl s = this.sensors[i];
			if (s.getId() == sensorId)
			{
				// When not armed, any change is allowed; when armed, only enabling a sensor that
				// is off and not faulted.
				if (!this.armed() || (monitored && !s.getOn() && !s.getFault()))
				{
					s.monitored = monitored;

					// Disabling with permanently=false is a temporary exclusion that
					// temporaryExcludeTimedOut undoes; enabling clears the mark.
					if (!monitored)
					{
						s.permanentlyDisabled = permanently;
					} else
					{
						s.permanentlyDisabled = false;
					}

					wrapper.restartIgnoreTimeout();

					saveInDB();
					// Stops at the first match. A refused change or an unknown id leaves the flags
					// unchanged, but the view is still refreshed.
					break;
				} else
				{
					Logger.error("Trying to set falut/triggered monitored sensor in armed system or unset monitored sensor from armed system!");
				}
			}
		}

		wrapper.refreshView();
	}

	public SensorInfo[] getSensors()
	{
		return sensors;
	}

	/**
	 * Returns 2 when armed, 0 when a monitored sensor is not ready, else 1; excluded sensors never
	 * block.
	 */
	public int getState()
	{
		if (this.armed())
		{
			return 2;
		} else
		{
			for (int i = 0; i < this.sensors.length; i++)
			{
				SensorInfoImpl s = this.sensors[i];
				if (s.isMonitored())
				{
					if (!s.isReady())
					{
						// Not ready for arming!
						return 0;
					}
				}
			}
			return 1;
		}

	}

	/**
	 * Changes no state: returns true if already armed, otherwise only when every monitored sensor
	 * is ready.
	 */
	boolean arm()
	{
		if (this.armed()) return true;

		for (int i = 0; i < this.sensors.length; i++)
		{
			SensorInfoImpl s = this.sensors[i];
			if (s.isMonitored())
			{
				if (!s.isReady()) return false;
			}
		}

		return true;
	}

	/**
	 * While armed it does nothing; otherwise each sensor disabled without the permanent mark is
	 * re-enabled.
	 */
	void temporaryExcludeTimedOut()
	{
		if (!this.armed())
		{
			for (int i = 0; i < this.sensors.length; i++)
			{
				if (!this.sensors[i].monitored && !this.sensors[i].permanentlyDisabled)
				{
					this.sensors[i].monitored = true;
					this.sensors[i].permanentlyDisabled = false;
				}
			}

			saveInDB();
			wrapper.refreshView();
		}
	}

	private void saveInDB()
	{
		wrapper.checkReadyToArm();

		DBManager manager = activator.getDBService();
		if (manager != null)
		{
			try
			{
				DB db = manager.getCustomDB("bje_alarmcu");

				db.setValue(new String[]
				{CIRCUIT_TAG + id, MON_PROP}, circuitMonitored ? 1 : 0);

				// Signature of the sensor list: each id plus 44 is appended as decimal text, so
				// ids 0 and 3 give "4447".
				String sensorsStr = "";
				for (int i = 0; i < this.sensors.length; i++)
				{
					sensorsStr += (this.sensors[i].getId() + 44);
				}

				db.setValue(new String[]
				{CIRCUIT_TAG + id, SENSORS_PROP}, sensorsStr, (byte) 2);

				// Clears SENSOR0 to SENSOR29 first, so entries for sensors that left the circuit
				// do not linger.
				for (int i = 0; i < 30; i++)
				{
					db.delete(new String[]
					{CIRCUIT_TAG + id, SENSOR_TAG + i});
				}

				for (int i = 0; i < this.sensors.length; i++)
				{
					db.setValue(new String[]
					{CIRCUIT_TAG + id, SENSOR_TAG + this.sensors[i].getId(), MON_PROP}, sensors[i].monitored ? 1 : 0);
				}

				for (int i = 0; i < this.sensors.length; i++)
				{
					db.setValue(new String[]
					{CIRCUIT_TAG + id, SENSOR_TAG + this.sensors[i].getId(), PERM_PROP}, sensors[i].permanentlyDisabled ? 1
							: 0);
				}

				manager.ungetCustomDB(db);
			} catch (Exception ex)
			{
				Logger.error("DB exception saving monitored settings for circut: " + id, ex);
			}
		} else
		{
			Logger.error("No DB service available to save monitored settings for inputs/sensors!");
		}
	}

	private void loadFromDB()
	{
		DBManager manager = activator.getDBService();
		if (manager != null)
		{
			try
			{
				DB db = manager.getCustomDB("bje_alarmcu");

				// If the stored signature is missing or differs, the sensor set has changed and
				// the constructor defaults are kept.
				String sensorsStr = "";
				for (int i = 0; i < this.sensors.length; i++)
				{
					sensorsStr += (this.sensors[i].getId() + 44);
				}

				String compareSensorsVal = (String) db.getValue(new String[]
				{CIRCUIT_TAG + id, SENSORS_PROP});

				boolean flagContinue = true;

				if (compareSensorsVal == null || !compareSensorsVal.equals(sensorsStr))
				{
					// Wrong configuration -> skip loading
					Logger.debug("Sensors configuration for circuit: " + this.id + " changed!!!");
					flagContinue = false;
				}

				if (flagContinue)
				{
					circuitMonitored = db.getIntValue(new String[]
					{CIRCUIT_TAG + id, MON_PROP}) == 1;

					// Per-sensor flags are read only where stored; other sensors keep their
					// defaults.
					for (int i = 0; i < this.sensors.length; i++)
					{
						if (db.isPresent(new String[]
						{CIRCUIT_TAG + id, SENSOR_TAG + this.sensors[i].getId(), MON_PROP}))
						{
							this.sensors[i].monitored = db.getIntValue(new String[]
							{CIRCUIT_TAG + id, SENSOR_TAG + this.sensors[i].getId(), MON_PROP}) == 1;
						}
						if (db.isPresent(new String[]
						{CIRCUIT_TAG + id, SENSOR_TAG + this.sensors[i].getId(), PERM_PROP}))
						{
							this.sensors[i].permanentlyDisabled = db.getIntValue(new String[]
							{CIRCUIT_TAG + id, SENSOR_TAG + this.sensors[i].getId(), PERM_PROP}) == 1;
						}
					}
				}

				manager.ungetCustomDB(db);
			} catch (Exception ex)
			{
				Logger.error("DB exception loading monitored settings for circut: " + id, ex);
			}
		} else
		{
			Logger.error("No DB service available to load monitored settings for circut: " + id);
		}

	}

	/**
	 * Armed only when the whole system is armed and this circuit is monitored.
	 */
	private boolean armed()
	{
		return wrapper.isArmed() && this.isCircuitMonitored();
	}

	private static final String CIRCUIT_TAG = "Circuit";

	private static final String SENSOR_TAG = "SENSOR";

	private static final String MON_PROP = "MON";

	private static final String PERM_PROP = "PERM";

	private static final String SENSORS_PROP = "SENSORS";
}
