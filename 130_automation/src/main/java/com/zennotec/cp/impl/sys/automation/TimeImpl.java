package com.zennotec.cp.impl.sys.automation;

import com.zennotec.cp.sys.automation.Time;

import java.util.Calendar;

/**
 * Time of day of the automation logic, kept as a moment in milliseconds. Equal times have the
 * same hour, minute and second; times are ordered by their time of day.
 */
public class TimeImpl implements Time, Comparable, Cloneable {

	private long millis;

	/**
	 * The current time.
	 */
	public TimeImpl() {
		this(System.currentTimeMillis());
	}

	public TimeImpl(long millis) {
		this.millis = millis;
	}

	/**
	 * Today at the given time; values out of range carry over, e.g. 25 hours is 1 o'clock of the
	 * next day.
	 */
	public TimeImpl(int hour, int minute, int second) {
		Calendar c = Calendar.getInstance();
		// The date stays today; out-of-range values carry over into it.
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, second);
		// With milliseconds cleared, two times built from the same fields on the same day have
		// equal millis.
		c.set(Calendar.MILLISECOND, 0);
		this.millis = c.getTimeInMillis();
	}

	/**
	 * The default time, 00:00:00.
	 */
	public static TimeImpl getDefault() {
		return new TimeImpl(0, 0, 0);
	}

	public Calendar getCalendar() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return c;
	}

	public void setCalendar(Calendar c) {
		millis = c.getTimeInMillis();
	}

	private int get(int field) {
		return getCalendar().get(field);
	}

	private void set(int field, int value) {
		Calendar c = getCalendar();
		// The date and the other fields are kept, and overflow carries over, e.g. setMinute(75) at
		// 10:00 gives 11:15.
		c.set(field, value);
		millis = c.getTimeInMillis();
	}

	public int getHour() {
		return get(Calendar.HOUR_OF_DAY);
	}

	public void setHour(int hour) {
		set(Calendar.HOUR_OF_DAY, hour);
	}

	public int getMinute() {
		return get(Calendar.MINUTE);
	}

	public void setMinute(int minute) {
		set(Calendar.MINUTE, minute);
	}

	public int getSecond() {
		return get(Calendar.SECOND);
	}

	public void setSecond(int second) {
		set(Calendar.SECOND, second);
	}

	public long getMillis() {
		return millis;
	}

	public void setMillis(long value) {
		millis = value;
	}

	public int getDay() {
		return get(Calendar.DAY_OF_MONTH);
	}

	public int getMount() {
		return get(Calendar.MONTH) + 1;
	}

	public int getYear() {
		return get(Calendar.YEAR);
	}

	/**
	 * Seconds since midnight.
	 */
	public int getSecondsOfDay() {
		// For example, 01:02:03 gives 3723; the range is 0 to 86399.
		return getHour() * 3600 + getMinute() * 60 + getSecond();
	}

	public int compareTo(Object o) {
		// Only the time of day counts, so the same time on different dates compares equal.
		return getSecondsOfDay() - ((TimeImpl) o).getSecondsOfDay();
	}

	public boolean equals(Object o) {
		return o instanceof TimeImpl && compareTo(o) == 0;
	}

	public int hashCode() {
		// Based on the time of day alone, consistent with equals().
		return getSecondsOfDay();
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public String toString() {
		int h = getHour(), m = getMinute(), s = getSecond();
		return (h < 10 ? "0" : "") + h + (m < 10 ? ":0" : ":") + m + (s < 10 ? ":0" : ":") + s;
	}
}
