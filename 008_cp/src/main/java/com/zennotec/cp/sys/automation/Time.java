/*
 * Time contract with settable hour, minute, second and millisecond value, plus read-only day,
 * getMount and year.
 */
package com.zennotec.cp.sys.automation;

public interface Time {

	public int getHour();

	public void setHour(int hour);

	public int getMinute();

	public void setMinute(int minute);

	public int getSecond();

	public void setSecond(int second);

	public long getMillis();

	public void setMillis(long value);

	public int getDay();

	public int getMount();

	public int getYear();
}
