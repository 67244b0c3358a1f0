package com.zennotec.cp.app.alarmclock;

/**
 * Alarm settings are addressed by scene type string rather than by scene object.
 */
public interface AlarmClockService {
	
	public void addAlarmClockListener(AlarmClockListener listener);
	
	public void removeAlarmClockListener(AlarmClockListener listener );
	
	public String[] getWeekDays();
	
	/**
	 * Return the device unique id string for the timer activity for the alarm clock app.
	 */
	public String getTimerUniqueID(String sceneType);
	
	/**
	 * Get the start of day time for an alarm.
	 */
	public String getAlarmStartTime(String sceneType);

	/**
	 * Is the alarm on or off for the specified scene type?
	 * @return <code>true</code> if the alarm is on, <code>false</code> otherwise
	 */
	public boolean isAlarmEnabled(String sceneType);
	
	/**
	 * Returns whether dates are skipped for the given scene type's alarm.
	 */
	public boolean skipDatesForAlarm(String sceneType);

	/**
	 * Set the alarm start time
	 */
	public void setAlarmTime(String sceneType, String time);
	
	/**
	 * Sets the alarm scene state
	 * @param enabled If <code>true</code> the scene alarm will be set
	 */
	public void setAlarmEnabled(String sceneType, boolean enabled);
	
	/**
	 * Applies one enabled state to every alarm at once, unlike the per-scene setAlarmEnabled.
	 */
	public void setAllAlarmsEnabled(boolean selected);
	
	public void setNotTomorrow(boolean enabled);
	
	public AlarmClockScene[] getScenes();
	
	/**
	 * Replaces the stored scenes with the given array; getScenes returns the matching array form.
	 */
	public void saveScenes(AlarmClockScene[] newAlarmClockScenes);
	
	public String getLeadInTime();
	
	public void setLeadInTime(String time);

}
