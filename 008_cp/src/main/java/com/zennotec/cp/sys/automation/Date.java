package com.zennotec.cp.sys.automation;

import java.util.Calendar;

/**
 * Mutable date; set fields may be out of range until normalize is called.
 */
public interface Date {

	public int getDay();

	public void setDay(int date);

	public int getMonth();

	public void setMonth(int month);

	public int getYear();

	public void setYear(int year);

	public long getMillis();

	public void setMillis(long value);

	public Calendar getCalendar();

	/**
	 * Convert freely set Date objects to
	 * one that is normalized.
	 * 
	 * @return the normalized date
	 */
	public Date normalize();
}
