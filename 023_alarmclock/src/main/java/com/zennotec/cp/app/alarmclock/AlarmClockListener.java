/*
 * Callback contract for observers told of a select-all change or a new alarm time.
 */
package com.zennotec.cp.app.alarmclock;

public interface AlarmClockListener {
	public void setAllSelected(boolean selected);
	public void alarmClockUpdated(int alarmTime);
}
