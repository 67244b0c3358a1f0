/*
 * Contract for a calendar of scenes: listing days and month names, adding or removing days, and
 * setting a scene's activity, repetition and time.
 */
package com.zennotec.cp.app.calendar;

public interface CalendarApplication
{
	/**
	 * Interface fields are implicitly public, static and final, so this is one shared constant.
	 */
	static final String APP_TYPE = "CP-CAL";
	CalendarDay[] getSceneDays();
	String[] getLocalizedMonthNames();
	void editScene(CalendarDay day);
	void addCalendarDay(int day_of_month);
	void removeCalendarDay(int day_of_month);
	boolean isReleasedScene(CalendarDay day);
	public void setSceneActive(int position, boolean isChecked);
	public void setSceneRepeating(int position, boolean isChecked);
	void setSceneTime(int hourOfDay, int minute, int day);
	
}
