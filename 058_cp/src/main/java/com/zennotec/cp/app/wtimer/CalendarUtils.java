package com.zennotec.cp.app.wtimer;

import com.zennotec.cp.sys.utils.DateUtils;

import java.util.Calendar;

/**
 * Day-of-year helpers that map every date onto a leap-year calendar, so days 1-366 always mean the
 * same month and day in any year.
 */
public class CalendarUtils {

	public static final int LAST_DAY_IN_YEAR = 366;
	public static final int SAMPLE_LEAP_YEAR = 2004;
	public static final int MARCH_1ST_NOT_LEAP = 60;

	/**
	 * One shared Calendar instance is mutated by every method, which is why each method is
	 * synchronized.
	 */
	private static Calendar calendar = Calendar.getInstance();

	public static synchronized int getCurrentYear() {
		calendar.setTimeInMillis(System.currentTimeMillis());
		return calendar.get(Calendar.YEAR);
	}

	public static synchronized int getCurrentDayOfMonth() {
		calendar.setTimeInMillis(System.currentTimeMillis());
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	public static synchronized int getCurrentMonth() {
		calendar.setTimeInMillis(System.currentTimeMillis());
		// in the Calendar class, month starts with 0 (0-11), not with 1 (1-12),
		// so in all situations we will have to increment the result by 1
		
		return calendar.get(Calendar.MONTH) + 1;
	}

	public static synchronized int getCurrentDayOfYear() {
		calendar.setTimeInMillis(System.currentTimeMillis());
		
		// The current year's own day-of-year is read first and is then shifted onto the leap-year
		// scale.
		int day = calendar.get(Calendar.DAY_OF_YEAR);
		// if the current year is not leap and today's day of year is
		// greater or equal to 60, the real value is the current value
		// incremented by 1 (because Feb. has 28 days and not 29)
		if (! DateUtils.isLeapYear(calendar.get(Calendar.YEAR)) && day >= MARCH_1ST_NOT_LEAP) {
			// Example: March 1st in a non-leap year is day 60 and becomes 61, the same as March
			// 1st in 2004.
			day++;
		}
		return day;
	}

	public static synchronized int getDayOfYear(int dayOfMonth, int month) {
		// Callers pass months as 1-12, while Calendar expects 0-11.
		month--;
		
		int dayOfYear;
		// The leap sample year keeps February 29th valid, so the result matches
		// getCurrentDayOfYear. Example: 1 March gives 61.
		calendar.set(Calendar.YEAR, SAMPLE_LEAP_YEAR);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

		return dayOfYear;
	}

	public static synchronized int[] getDayAndMonth(int dayOfYear) {
		calendar.set(Calendar.YEAR, SAMPLE_LEAP_YEAR);
		calendar.set(Calendar.DAY_OF_YEAR, dayOfYear);
		
		return new int[]{
				calendar.get(Calendar.DAY_OF_MONTH),
				// in the Calendar class, month starts with 0 (0-11),
				// not with 1 (1-12), so in all situations we will have to increment
				// the result by 1
				calendar.get(Calendar.MONTH) + 1
		};
	}
}
