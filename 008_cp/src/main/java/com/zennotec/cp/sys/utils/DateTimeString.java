/*
 * Wraps one instant as a Date and a Calendar in the default zone and locale, orders instances by
 * that instant, and prints through DateUtils.getDateTimeStamp.
 */
package com.zennotec.cp.sys.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeString implements Comparable {

	private final Date date;
	private final Calendar calendar;

	public DateTimeString(long milis) {
		this(new Date(milis));
	}

	public DateTimeString(Date date) {
		this.date = date;
		calendar = Calendar.getInstance(TimeZone.getDefault(), Locale
				.getDefault());
		calendar.setTime(date);
	}

	public int compareTo(Object obj) {
		// An argument of another type compares as 0 instead of throwing.
		if (!(obj instanceof DateTimeString))
			return 0;
		final DateTimeString date = (DateTimeString) obj;
		// Ordered by instant; equal instants compare as 0.
		return calendar.compareTo(date.calendar);
	}

	public String toString() {
		// Prints with no week day and no seconds, prefixed by the U+200E mark.
		return DateUtils.getDateTimeStamp(date, false, false, true);
	}

}
