package com.zennotec.cp.app.calendar;

public interface CalendarDay
{
	/**
	 * day number within the year, starting at 1 for the first of January
	 * @return
	 */
	public int getDayInYear();

	/**
	 * Month uses java.util.Calendar numbering, so January is 0 and December is 11.
	 */
	public int getMonth();

	public int getDayInMonth();

	/**
	 * Start time in minutes after midnight, e.g. 7:30 is 450.
	 */
	public int getStartTime();

	public boolean isSceneActive();

	public boolean isRepeating();

	public boolean isValidYear(int year);

	String getExecutionDate();
}
