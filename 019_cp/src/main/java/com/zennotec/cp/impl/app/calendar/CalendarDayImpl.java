/*
 * Holds one scheduled calendar entry: its month, day in month, start time in minutes since
 * midnight, and whether it repeats and is active. It also holds a configured year, read from a
 * slash-separated save date. Static helpers convert between day-in-year and month plus day using a
 * fixed table that always gives February 29 days, so a given date always maps to the same number
 * in every year. isValidYear accepts any year for repeating entries and only the configured year
 * for the others.
 */
package com.zennotec.cp.impl.app.calendar;

import java.util.Calendar;

import com.zennotec.cp.app.calendar.CalendarDay;

public class CalendarDayImpl implements CalendarDay
{
	private int configYear = 0;
	private int dayInMonth, month;
	private int startTime;
	private boolean isRepeating, isActive;
	private String executionDate = "N/A";


	public CalendarDayImpl(String saveDate, int day, int month, int startTime, boolean repeating, boolean active)
	{
		this.dayInMonth = day;
		this.month = month;
		this.startTime = startTime;
		this.isRepeating = repeating;
		this.isActive = active;
		configYear = 0;
		// configYear stays 0 when saveDate is null or has no '/'; otherwise the text after the
		// last '/' must parse as an integer, or a NumberFormatException is thrown.
		if(saveDate != null)
		{
			int index = saveDate.lastIndexOf('/');
			if(index != -1)
			{
				String yearStr = saveDate.substring(index+1);
				configYear = Integer.parseInt(yearStr);
			}
		}
		if(Logger.isDebugOn())
			Logger.debug("new " + this);
	}

	public CalendarDayImpl(String date, int dayInYear, String time, boolean repeating, boolean active)
	{
		this(date, getDayInMonthFromDayInYear(dayInYear), getMonthFromDayInYear(dayInYear), parseTime(time), repeating, active);
	}

	/**
	 * Converts "H:MM" to minutes since midnight, e.g. "7:30" gives 7*60+30 = 450; a string without
	 * ':' makes substring throw.
	 */
	private static int parseTime(String time)
	{
		int theIndex = time.indexOf(':');
		int theHour = Integer.parseInt(time.substring(0,theIndex));
		int theMinute = Integer.parseInt(time.substring(theIndex+1));
		return theHour*60 + theMinute;
	}

	// day in year of each month's first day, laid out for a 29-day February
	public static int getFirstDayOfMonth(int month)
	{
		// Months are zero-based Calendar constants; any value outside JANUARY..DECEMBER falls
		// through to the default and is treated as December.
		switch (month){
		case Calendar.JANUARY: return 1;
		case Calendar.FEBRUARY: return 32;
		case Calendar.MARCH: return 61;
		case Calendar.APRIL: return 92;
		case Calendar.MAY: return 122;
		case Calendar.JUNE: return 153;
		case Calendar.JULY: return 183;
		case Calendar.AUGUST: return 214;
		case Calendar.SEPTEMBER: return 245;
		case Calendar.OCTOBER: return 275;
		case Calendar.NOVEMBER: return 306;
		case Calendar.DECEMBER:
		default: return 336;
		}
	}

	public static int getMonthFromDayInYear(int dayInYear)
	{
		// Boundaries are checked from the top down, so the first one reached wins: 60 gives
		// FEBRUARY and 61 gives MARCH; anything below 32, including 0 or negatives, gives JANUARY.
		if(dayInYear >= 336) return Calendar.DECEMBER;
		if(dayInYear >= 306) return Calendar.NOVEMBER;
		if(dayInYear >= 275) return Calendar.OCTOBER;
		if(dayInYear >= 245) return Calendar.SEPTEMBER;
		if(dayInYear >= 214) return Calendar.AUGUST;
		if(dayInYear >= 183) return Calendar.JULY;
		if(dayInYear >= 153) return Calendar.JUNE;
		if(dayInYear >= 122) return Calendar.MAY;
		if(dayInYear >= 92) return Calendar.APRIL;
		if(dayInYear >= 61) return Calendar.MARCH;
		if(dayInYear >= 32) return Calendar.FEBRUARY;
		return Calendar.JANUARY;
	}

	public static int getDayInMonthFromDayInYear(int dayInYear)
	{
		int month = getMonthFromDayInYear(dayInYear);
		// Example: dayInYear 75 maps to MARCH, whose first day is 61, so 75 - 61 + 1 = 15.
		return dayInYear - getFirstDayOfMonth(month) + 1;
	}

	public static int getDayInYear(int month, int dayInMonth)
	{
		// Inverse of the two methods above: MARCH, 15 gives 61 - 1 + 15 = 75.
		return getFirstDayOfMonth(month) - 1 + dayInMonth;
	}

	public int getDayInYear()
	{
		return getDayInYear(month, dayInMonth);
	}

	public int getDayInMonth()
	{
		return dayInMonth;
	}

	public int getMonth()
	{
		return month;
	}

	public int getStartTime()
	{
		return startTime;
	}

	public boolean isSceneActive()
	{
		return isActive;
	}

	public boolean isRepeating()
	{
		return isRepeating;
	}

	public String toString()
	{
		// Month is shown one-based, and minutes are not zero-padded, so a startTime of 425 prints
		// "7:5".
		return super.toString() + " " + dayInMonth + "/" + (month+1) + ", dayInYear:" + getDayInYear() + ", time:" + startTime/60 + ":" + startTime%60 + ", active:" + isActive + ", repeating:" + isRepeating + ", startYear:" + configYear;
	}

	public boolean isValidYear(int year)
	{
		if(isRepeating())
		{
			Logger.debug("repeating scene is valid for every year including " + year);
			return true;
		}
		// An entry built without a saved year has configYear 0 and so matches only year 0.
		boolean valid = configYear == year;
		Logger.debug("non repeating scene from year " + configYear + (valid ? " is" : " NOT") + " valid for year " + year);
		return valid;
	}



	@Override
	public String getExecutionDate()
	{
		return executionDate;
	}

	/**
	 * Until this is called, getExecutionDate returns "N/A".
	 */
	public void setExecutionDate(String dateString)
	{
		this.executionDate = dateString;
	}

}
