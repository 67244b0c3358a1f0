/*
 * Callbacks a Sensor invokes when its fault or on state actually changes.
 */
package com.zennotec.cp.app.alarmcu.impl.logic;

public interface SensorStateChangedListener
{
	public void sensorFaultStateChanged(int id, boolean flag);

	public void sensorOnStateChanged(int id, boolean flag);
}
