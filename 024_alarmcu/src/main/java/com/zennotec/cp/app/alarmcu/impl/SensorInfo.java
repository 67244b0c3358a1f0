package com.zennotec.cp.app.alarmcu.impl;

/**
 * Interface representing a sensor of a circuit. It is used as sub-object of
 * Circuit.
 */
public interface SensorInfo {

	/**
	 * Returns whether the sensor is on fault
	 */
	public abstract boolean getFault();

	/**
	 * Returns the sensor Id
	 */
	public abstract int getId();

	/**
	 * Returns whether the sensor should be monitored upon arming
	 */
	public abstract boolean isMonitored();

	/**
	 * Returns whether the sensor is on.
	 * @return the state
	 */
	public abstract boolean getOn();

}
