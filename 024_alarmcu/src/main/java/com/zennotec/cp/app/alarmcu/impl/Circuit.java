package com.zennotec.cp.app.alarmcu.impl;

/**
 * Interface describing an alarm circuit: its id, whether it is monitored, its
 * sensors and its arming state.
 */
public interface Circuit {

	/**
	 * Value of getState before the circuit can be armed.
	 */
	public static final int NOT_READY_TO_ARM = 0;

	/**
	 * Value of getState when the circuit can be armed but is not armed yet.
	 */
	public static final int READY_TO_ARM = 1;

	/**
	 * Value of getState once the circuit is armed.
	 */
	public static final int ARMED = 2;

	/**
	 * @return the circuitId
	 */
	public abstract int getId();

	/**
	 * Sets whether the circuit should be monitored.
	 * @param shouldBeMonitored whether the circuit should be monitored
	 */
	public abstract void setCircuitMonitored(boolean shouldBeMonitored);

	/**
	 * @param id the sensorId
	 * @param shouldBeMonitored whether the sensor should be monitored
	 * @param isPermanent whether should permanently be ignored
	 */
	public abstract void setMonitoredSensor(int id, boolean shouldBeMonitored,
					boolean isPermanent);

	/**
	 * @return the sensors
	 */
	public abstract SensorInfo[] getSensors();

	/**
	 * Can be <code>NOT_READY_TO_ARM</code>, <code>READY_TO_ARM</code>,
	 * <code>ARMED</code>
	 * @return the state
	 */
	public abstract int getState();

	/**
	 * @return the circuitMonitored
	 */
	public abstract boolean isCircuitMonitored();

}
