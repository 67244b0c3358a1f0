package com.zennotec.cp.impl.sys.automation;

import com.zennotec.cp.sys.automation.Date;

import java.util.Calendar;

/**
 * Date of the automation logic as day, month (1-12) and year fields. The fields may be set freely
 * (out of range, or as a difference of two dates); normalize() carries them over into a real date.
 */
public class DateImpl implements Date, Comparable, Cloneable {

	private int day;
	private int month;
	private int year;

	/**
	 * Today.
	 */
	public DateImpl() {
		this(System.currentTimeMillis());
	}

	public DateImpl(long millis) {
		setMillis(millis);
	}

	public DateImpl(int day, int month, int year) {
		this.day = day;
		this.month = month;
		this.year = year;
	}

	/**
	 * The default date, 01/01/2000.
	 */
	public static DateImpl getDefault() {
		return new DateImpl(1, 1, 2000);
	}

	public int getDay() {
		return day;
	}

	public void setDay(int date) {
		day = date;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	/**
	 * The start of the day, with out-of-range fields carried over.
	 */
	public Calendar getCalendar() {
		Calendar c = Calendar.getInstance();
		// clear() drops the current time of day and milliseconds, so the calendar is the start of
		// the day; lenient mode carries day 32 of January over into February.
		c.clear();
		c.setLenient(true);
		// Calendar months are zero-based; month 13 of 2000 becomes January 2001.
		c.set(year, month - 1, day);
		return c;
	}

	public long getMillis() {
		return getCalendar().getTimeInMillis();
	}

	public void setMillis(long value) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(value);
		day = c.get(Calendar.DAY_OF_MONTH);
		month = c.get(Calendar.MONTH) + 1;
		year = c.get(Calendar.YEAR);
	}

	public Date normalize() {
		// A round trip through milliseconds carries the out-of-range fields over, e.g. 32/01/2000
		// becomes 01/02/2000.
		setMillis(getMillis());
		return this;
	}

	public int compareTo(Object o) {
		DateImpl d = (DateImpl) o;
		// Ordered by year, then month, then day, on the fields as stored; call normalize() first
		// to compare real dates.
		return year != d.year ? year - d.year : month != d.month ? month - d.month : day - d.day;
	}

	public boolean equals(Object o) {
		return o instanceof DateImpl && compareTo(o) == 0;
	}

	public int hashCode() {
		// For example, 15/03/2000 gives (2000 * 13 + 3) * 32 + 15 = 832111.
		return (year * 13 + month) * 32 + day;
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public String toString() {
		return (day < 10 ? "0" : "") + day + (month < 10 ? "/0" : "/") + month + "/" + year;
	}
}
