/*
 * Tracks the on and fault state of one input and reports each change to a
 * SensorStateChangedListener. For cyclically monitored inputs a timer acts as a watchdog: every
 * setOn restarts it. If the timer expires before the next setOn, the sensor is marked faulted and
 * the timer stays off until a later setOn.
 */
package com.zennotec.cp.app.alarmcu.impl.logic;

import com.zennotec.cp.app.alarmcu.impl.Logger;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

class Sensor implements TimerListener
{
	private int id;

	private int type;

	private boolean cyclicMonitored;

	private boolean fauled = false;

	private boolean on = false;

	private AlarmCUWrapper wrapper;

	private SensorStateChangedListener listener;
	
	private boolean entryDoor;

	Sensor(int id, int type, boolean cyclicMonitored, AlarmCUWrapper wrapper, SensorStateChangedListener listener, boolean entryDoor)
	{
		this.entryDoor = entryDoor;
		this.id = id;
		this.type = type;
		this.cyclicMonitored = cyclicMonitored;
		this.wrapper = wrapper;
		this.listener = listener;
		this.clearTimer(true);
		Logger.debug("Created sensor " + id + " type: " + type + " cycle monitoring:" + this.cyclicMonitored);
	}

	/**
	 * Runs before the change check, so every call resets the watchdog: clearing the fault re-arms
	 * the timer, while setting it stops the timer.
	 */
	private void setFauled(boolean value)
	{
		clearTimer(!value);
		if (this.fauled != value)
		{
			Logger.debug("Sensor "+this.id +" setFauled: "+value);
			this.fauled = value;
			if (listener != null)
			{
				listener.sensorFaultStateChanged(id, this.fauled);
			}
		}
	}

	void setOn(boolean value)
	{
		// Any state report, even a repeated value, counts as a sign of life and clears a fault.
		setFauled(false);
		if (on != value)
		{
			Logger.debug("Sensor "+this.id +" setOn: "+value);
			on = value;
			if (listener != null)
			{
				listener.sensorOnStateChanged(id, on);
			}
		}
	}

	boolean isFauled()
	{
		return fauled;
	}

	boolean isOn()
	{
		return on;
	}

	int getType()
	{
		return type;
	}

	boolean isCyclicMonitored()
	{
		return cyclicMonitored;
	}

	/**
	 * Detaches from the timer so a disposed sensor is no longer marked faulted by it.
	 */
	public void dispose()
	{
		if (cyclicMonitored)
		{
			Timer t = wrapper.activator.getTimer();
			if (t != null)
			{
				t.removeListener(this, 0);
			} else
			{
				Logger.error("Timer service not available => cannot monitor monitorable input sensor!");
			}
		}
	}

	private void clearTimer(boolean set)
	{
		if (cyclicMonitored)
		{
			Timer t = wrapper.activator.getTimer();
			if (t != null)
			{
				t.removeListener(this, 0);
				if (set)
				{
					// Monitoring time is configured in minutes
					t.addNotifyListener(this, 1, 0, wrapper.getGeneralConfig().getMonitoringTime() * 60
							* 1000, 0);
				}
			} else
			{
				Logger.error("Timer service not available => cannot monitor monitorable input sensor!");
			}
		}
	}

	public void timer(int n)
	{
		Thread th = Thread.currentThread();
		String oldName = th.getName();
		// The thread name is extended only while the fault is set and then restored, so listener
		// callbacks run under a name that includes the sensor id.
		th.setName(oldName + " AlarmCU->FaultSensor:" + id);

		// Timer is sending only timeouts
		setFauled(true);

		th.setName(oldName);
	}

	public boolean isEntryDoor()
	{
		return entryDoor;
	}
}
