package com.zennotec.cp.app.alarmcu.impl;

import java.util.Vector;

/**
 * This interface defines all the signature methods for the model of CP ALCU app:
 * change of the monitored sensors/circuits for arming
 */
public interface Logic {

	// The keys of the state texts specified in the resources

	public static final String DISARMED_STATE_KEY = "DP14Status.Disarmed";

	/**
	 * Resource key of the text shown for a system that is ready to arm.
	 */
	public static final String READY_TO_ARM_STATE_KEY = "DP14Status.ReadyToArm";

	/**
	 * Resource key of the text shown while arming is in progress.
	 */
	public static final String ARMING_STATE_KEY = "DP14Status.Arming";

	public static final String ARMED_STATE_KEY = "DP14Status.Armed";

	public static final String FLASHING_STATE_KEY = "DP14Status.Flashing";

	/**
	 * Arms or disarms the system.
	 * @param isArm
	 */
	public abstract boolean setArm(boolean isArm);

	/**
	 * Can be used together with setArm(..) in order to disarm silently
	 */
	public abstract void silentDisarm();

	/**
	 * Sends down the blocked sensors/circuits
	 */
	public abstract void ignoreAll();

	/**
	 * @param circuitId
	 */
	public abstract void ignoreAll(int circuitId);

	/**
	 * @return whether the system is armed
	 */
	public abstract boolean isArmed();

	/**
	 * @param id circuitID or sensorID
	 */
	public abstract void enableDisableSensorPermanently(int id, boolean shouldBeBlocked);

	/**
	 * Returns the circuits together with their states and sensors.
	 */
	public abstract Circuit[] getCircuits();

	/**
	 * @return Vector of SensorInfo(s)
	 */
	public abstract Vector getFaultAndOnSensorsForArming();

	/**
	 * Changes the PIN.
	 */
	public abstract void changePin(int newPin);

	/**
	 * Changes the PIN of the silent alarm.
	 */
	public abstract void changePinSilentAlarm(int newPin);

	/**
	 * Returns the configuration loaded from the config node.
	 */
	public abstract AlarmCUConfig getGeneralConfig();

}
