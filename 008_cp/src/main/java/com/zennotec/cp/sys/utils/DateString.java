/*
 * Holds a day, month and year, orders dates year first, then month, then day, and prints through
 * DateUtils.getDateValue in the configured format with a two-digit year.
 */
package com.zennotec.cp.sys.utils;

public class DateString implements Comparable {
	private final int year;
	private final int month;
	private final int day;

	public DateString(int day, int month, int year) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	public int compareTo(Object obj) {
		// An argument that is not a DateString compares as 0 instead of throwing.
		if (!(obj instanceof DateString))
			return 0;
		final DateString date = (DateString) obj;
		return (year < date.year) ? -1 : (year > date.year) ? 1
				: (month < date.month) ? -1 : (month > date.month) ? 1
						: (day < date.day) ? -1 : (day > date.day) ? 1 : 0;
	}

	public String toString() {
		return DateUtils.getDateValue(day, month, year);
	}

}
