/*
 * Spinner holding an hour and a minute as its left and right values, read and written as a string
 * like "07:30". setSpinTime parses the two numbers around the first ':'. getSpinTime formats both
 * back with at least two digits each.
 */
package com.zennotec.cp.impl.gui.alarmclock.panels;

import com.zennotec.cp.app.gui.additional.KSpinButton;

import java.text.NumberFormat;

public class SpinButton extends KSpinButton
{
	// ---------- Constants ----------
	private static final NumberFormat N = getTimeFormat();
	private static final String TIME_SEPARATOR = ":";

	// ---------- Constructor ----------
	public SpinButton(byte type, boolean checkTimeFormat)
	{
		super(type, checkTimeFormat);
	}

	// ---------- Public methods ----------
	public void setSpinTime(String time)
	{
		// The input must contain ':'; otherwise indexOf is -1 and substring throws. Both parts
		// must parse as integers, e.g. "7:05" sets left 7 and right 5.
		int indexOf = time.indexOf(TIME_SEPARATOR);

		String startHour = time.substring(0, indexOf);
		String startMinute = time.substring(indexOf + 1);

		int hour = Integer.parseInt(startHour);
		int minute = Integer.parseInt(startMinute);

		setLeft(hour);
		setRight(minute);
	}

	public String getSpinTime()
	{
		int left = getLeft();
		int right = getRight();

		// Left 7 and right 5 give "07:05".
		return new StringBuffer().append(N.format(left)).append(TIME_SEPARATOR)
				.append(N.format(right)).toString();
	}

	// ---------- Private methods ----------
	private static NumberFormat getTimeFormat()
	{
		NumberFormat format = NumberFormat.getInstance();
		format.setMinimumIntegerDigits(2);

		return format;
	}
}
