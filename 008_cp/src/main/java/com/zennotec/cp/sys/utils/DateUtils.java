package com.zennotec.cp.sys.utils;

import com.zennotec.cp.impl.sys.lib.Activator;
import com.zalnoren.util.resprovider.ResourceProvider;

import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * TimeZone is used only for not visual factors
 */
public class DateUtils {

	/**
	 * Port 37 is the RFC 868 Time Protocol port, not the NTP port 123.
	 */
	private static final int NTP_PORT = 37;

	private static String[] resourceType;

	/**
	 * Shared scratch buffer for all formatting; every use must hold the lock on resourceType and
	 * leave the buffer empty.
	 */
	private static StringBuffer buffer;

	private static boolean isInited = false;

	private static Calendar calendar;

	// Date formats on MMI
	public static final int DATE_FORMAT_DDMMYYYY = 1;
	public static final int DATE_FORMAT_MMDDYYYY = 2;
	public static final int DATE_FORMAT_DDMMYYYY_3 = 3;
	private static byte dateFormat = DATE_FORMAT_DDMMYYYY;
	// Time formats on MMI
	public static final int TIME_FORMAT_24H = 1;
	public static final int TIME_FORMAT_12H = 2;
	public static final int TIME_FORMAT_12AM = 3;
	// by default time is shown in 24h format
	private static byte timeFormat = TIME_FORMAT_24H;

	private static TimeZone zoneGMT = TimeZone.getTimeZone("GMT");

	private static int weekStartingDay = Calendar.SUNDAY;

	/**
	 * Initialise the data for the date/time representations, must be called
	 * once before the first use
	 */
	public static void init() {
		resourceType = new String[] { "CP-SHELL" };
		buffer = new StringBuffer(16);
		calendar = Calendar.getInstance(TimeZone.getDefault(), Locale
				.getDefault());
		isInited = true;
	}

	public static void dispose() {
		isInited = false;
	}

	private static String getResource(String key) {
		if (!isInited) {
			return ""; // TODO shouldn't be done this way - to crash if
			// accessed before init
		}
		String result;
		ResourceProvider resourceProvider = Activator.resourceProvider;
		// resourceProvider is read before the lock, so a later change to
		// Activator.resourceProvider is not seen during this call.
		synchronized (resourceType) {
			if (resourceProvider == null) {
				return "";
			}
			result = resourceProvider.getString(resourceType, key);
		}
		return result;
	}

	/**
	 * Returns only the prefix; callers append the number itself. Example: 7 gives "0", 12 gives
	 * "". Negative values also get "0".
	 */
	public static String checkLeadingZero(int number) {
		return (number < 10) ? "0" : "";
	}

	/**
	 * Gets the starting week day of the week (UE, FR, SA, SO, ..) -<br/>
	 */
	public static int getStartingDayOfWeek() {
		return weekStartingDay;
	}

	/**
	 * Sets the starting week day of the week (UE, FR, SA, SO, ..) -<br/>
	 * You may use: <code>Calendar.SUNDAY</code>,
	 * <code>Calendar.MONDAY</code>, <code>Calendar.SATURDAY</code>...<br/>
	 * Default value is: <code>Calendar.SUNDAY</code>
	 */
	public static void setStartingDayOfWeek(int day) {
		weekStartingDay = day;
	}

	/**
	 * Localises the representation of the day in a week (MO..SU)
	 * 
	 * @param day
	 *            the number of the day in the week
	 * @param lettersCount
	 *            could be: 1, 2 or 3 letters wide
	 * @return text values: We, Mo, .... with letters-width
	 */
	public static String localizeDayOfweek(int day, int lettersCount) {
		return getResource("Day" + day + ".Letters" + lettersCount);
	}

	public static String getCurrentDate() {
		return localizeDate(new Date(), true, 3);
	}

	public static String getTimeOnlyStamp(Date date, boolean withSeconds) {
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault(), Locale
				.getDefault());
		calendar.setTime(date);
		return getTimeValue(calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE),
				(withSeconds) ? calendar.get(Calendar.SECOND) : -1);
	}

	/**
	 * Gets the time representation for a time stamp in milliseconds.
	 * 
	 * @see #getTimeOnlyStamp(Date, boolean)
	 */
	public static String getTimeOnlyStamp(long millis, boolean withSeconds) {
		return getTimeOnlyStamp(new Date(millis), withSeconds);
	}

	/**
	 * Gets the date/time representation for a time stamp in milliseconds.
	 * 
	 * @see #getDateTimeStamp(Date, boolean)
	 */
	public static String getDateTimeStamp(long millis, boolean withSeconds) {
		return getDateTimeStamp(new Date(millis), withSeconds);
	}

	/**
	 * Gets the date/time representation for a <code>date</code> in a form like:
	 * Fr 20.07.05 11:34'56 with the directional mark added
	 * 
	 * @param date
	 *            the represented date
	 * @param withSeconds
	 *            if true the seconds will be shown
	 * @return the date/time representation for <code>date</code>
	 */
	public static String getDateTimeStamp(Date date, boolean withSeconds) {
		return getDateTimeStamp(date, withSeconds, true);
	}

	/**
	 * Gets the date/time representation for a <code>date</code> with the day
	 * of the week shown
	 * 
	 * @param date
	 *            the represented date
	 * @param showSeconds
	 *            if true the seconds will be shown
	 * @param addRTLchar
	 *            - the directional mark (U+200E) will be added if set to true
	 * @return the date/time representation for <code>date</code>
	 */
	public static String getDateTimeStamp(Date date, boolean showSeconds,
			boolean addRTLchar) {
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault(), Locale
				.getDefault());
		calendar.setTime(date);
		final String time = getTimeValue(calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE),
				(showSeconds) ? calendar.get(Calendar.SECOND) : -1);
		final String dateText = localizeDate(date, true, 3, addRTLchar);
		return dateText + " " + time;
	}

	/**
	 * Gets the date/time representation for a <code>date</code> in a form like:
	 * Fr 20.07.05 11:34 With <code>showSeconds</code> == true: Fr 20.07.05
	 * 11:34'56 With <code>showDayOfWeek</code> == false: 20.07.05 11:34'56
	 * 
	 * @param date
	 *            the represented date
	 * @param showDayOfWeek
	 *            if true the three-letter week day will be shown (e.g. "Fr")
	 * @param showSeconds
	 *            if true the seconds will be shown
	 * 
	 * @param addRTLchar
	 *            - the directional mark (U+200E) will be added if set to true
	 * @return the date/time representation for <code>date</code>
	 */
	public static String getDateTimeStamp(Date date, boolean showDayOfWeek,
			boolean showSeconds, boolean addRTLchar) {
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault(), Locale
				.getDefault());
		calendar.setTime(date);
		final String time = getTimeValue(calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE),
				(showSeconds) ? calendar.get(Calendar.SECOND) : -1);
		final String dateText = localizeDate(date, showDayOfWeek, 3, addRTLchar);
		return dateText + " " + time;
	}

	public static String localizeDate(Date date, boolean showDayOfWeek,
			int lettersDayOfWeek) {
		return localizeDate(date, showDayOfWeek, lettersDayOfWeek, true);
	}

	/**
	 * Gets the date representation for a <code>date</code> in a form like:
	 * Fr 20.07.05 With showDayOfWeek == false: 20.07.05
	 * 
	 * @param date
	 *            the represented date
	 * @param showDayOfWeek
	 *            if true the week day will be shown
	 * @param lettersDayOfWeek
	 *            the number of letters of the shown week day (e.g. 2 for "Fr")
	 * @param addRTLchar
	 *            - the directional mark (U+200E) will be added if set to true
	 * @return the date representation for <code>date</code>
	 */
	public static String localizeDate(Date date, boolean showDayOfWeek,
			int lettersDayOfWeek, boolean addRTLchar) {
		// Before init or after dispose this and the formatting methods return an empty string
		// instead of failing.
		if (!isInited) {
			return ""; // TODO shouldn't be done this way - to crash if
			// accessed before init
		}
		synchronized (resourceType) {
			Calendar calendar = Calendar.getInstance(TimeZone.getDefault(),
					Locale.getDefault());
			calendar.setTime(date);
			return localizeDate(calendar.get(Calendar.DATE),
					calendar.get(Calendar.MONTH) + 1,
					calendar.get(Calendar.YEAR), showDayOfWeek,
					lettersDayOfWeek, addRTLchar);
		}
	}

	public static String localizeDate(int date, int month, int year,
			boolean showDayOfWeek, int lettersDayOfWeek) {
		return localizeDate(date, month, year, showDayOfWeek,
				lettersDayOfWeek, true);
	}

	/**
	 * Gets the date representation in the configured date format with a
	 * two-digit year, optionally preceded by the localised week day
	 * 
	 * @param date
	 *            - day of the month
	 * @param month
	 *            - month (1..12)
	 * @param year
	 *            - full year
	 * @param showDayOfWeek
	 *            if true the week day will be shown
	 * @param lettersDayOfWeek
	 *            the number of letters of the shown week day
	 * @param addRTLchar
	 *            - the directional mark (U+200E) will be added if set to true
	 * @return the date representation
	 */
	public static String localizeDate(int date, int month, int year,
			boolean showDayOfWeek, int lettersDayOfWeek, boolean addRTLchar) {
		if (!isInited) {
			return ""; // TODO shouldn't be done this way - to crash if
			// accessed before init
		}
		String result;
		synchronized (resourceType) {

			if (showDayOfWeek) {
				// clear() runs first so fields left from an earlier use of the shared calendar
				// cannot affect the computed day of week.
				calendar.clear();
				calendar.set(Calendar.DAY_OF_MONTH, date);
				calendar.set(Calendar.MONTH, month - 1);
				calendar.set(Calendar.YEAR, year);
				// The left-to-right marks surround the week day so text around it keeps its order
				// in right-to-left locales.
				if (addRTLchar)
					buffer.append('\u200e');
				buffer.append(
						localizeDayOfweek(
								calendar.get(Calendar.DAY_OF_WEEK),
								lettersDayOfWeek)).append(' ');
				if (addRTLchar)
					buffer.append('\u200e');
			}
			// Two-digit year. Example: 2005 becomes 5 and is shown as "05" after the leading zero.
			year = year % 100; // specify year with only 2 digits
			switch (dateFormat) {
			case DATE_FORMAT_MMDDYYYY:
				buffer.append(checkLeadingZero(month)).append(month).append(
						'/');
				buffer.append(checkLeadingZero(date)).append(date).append(
						'/');
				buffer
						.append(checkLeadingZero(year)).append(year);
				break;
			case DATE_FORMAT_DDMMYYYY:
				boolean isArabic = false;
				// isArabic is always false here, so only the day-first branch runs.
				if (!isArabic) {
					buffer.append(checkLeadingZero(date)).append(date).append(
							'-');
					buffer.append(checkLeadingZero(month)).append(month)
							.append('-');
					buffer.append(checkLeadingZero(year))
							.append(year);
				} else { // just reverse the order, symbols are already reversed
					// by the font
					buffer.append(checkLeadingZero(year))
							.append(year).append('-');
					buffer.append(checkLeadingZero(month)).append(month)
							.append('-');
					buffer.append(checkLeadingZero(date)).append(date);
				}
				break;
			case DATE_FORMAT_DDMMYYYY_3:
			default:
				buffer.append(checkLeadingZero(date)).append(date).append('.');
				buffer
						.append(checkLeadingZero(month)).append(month)
						.append('.');
				buffer
						.append(checkLeadingZero(year)).append(year);
				break;
			}
			result = buffer.toString();
			// Resets the shared buffer while the lock is still held, so the next caller starts
			// empty.
			buffer.setLength(0);
		}
		return result;
	}

	/**
	 * Gets date representation in the configured date format without the week
	 * day
	 * 
	 * @param date
	 *            - day
	 * @param month
	 *            - month
	 * @param year
	 *            - full year
	 * @return the date representation
	 */
	public static String getDateValue(int date, int month, int year) {
		return localizeDate(date, month, year, false, 0);
	}

	/**
	 * Reuses the shared calendar, so the lock is required; the resulting date uses the calendar's
	 * zone as set by init.
	 */
	public static DateString getDateString(long millis) {
		synchronized (resourceType) {
			calendar.clear();
			Date d = calendar.getTime();
			d.setTime(millis);
			calendar.setTime(d);
			return new DateString(calendar.get(Calendar.DATE), calendar
					.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR));
		}
	}

	public static DateTimeString getDateTimeString(long milis) {
		synchronized (resourceType) {
			return new DateTimeString(milis);
		}
	}

	public static String getCurrentTime(boolean withSeconds) {
		String time;
		synchronized (resourceType) {
			Calendar calendar = Calendar.getInstance(TimeZone.getDefault(),
					Locale.getDefault());
			Date d = calendar.getTime();
			d.setTime(System.currentTimeMillis());
			calendar.setTime(d);
			time = getTimeValue(calendar.get(Calendar.HOUR_OF_DAY), calendar
					.get(Calendar.MINUTE), (withSeconds) ? calendar
					.get(Calendar.SECOND) : -1);
		}
		return time;
	}

	public static String getTimeValue(int hours, int minutes, int seconds) {
		String result;
		synchronized (resourceType) {
			// The buffer is emptied first because getResource, called further down, runs inside
			// the same lock and must find the buffer clean.
			buffer.setLength(0);
			String am_pm = "";
			if (timeFormat == TIME_FORMAT_12H) {
				// In 12H mode hour 0 stays 0 and hour 12 stays 12; only hours 13..23 become 1..11,
				// and no AM/PM suffix is added.
				hours = (hours < 13) ? hours : hours - 12;
			} else if (timeFormat == TIME_FORMAT_12AM) {
				if (hours < 1) { // 00:XX
					hours = 12;
					am_pm = "AM";
				} else if (hours < 12) { // 01:XX .. 11:XX
					am_pm = "AM";
				} else if (hours < 13) { // 12:XX
					am_pm = "PM";
				} else if (hours >= 13) { // 13:XX .. 23:XX
					hours -= 12;
					am_pm = "PM";
				}
				// The AM/PM label comes from the resources. If the provider is missing or not
				// initialised the result is a single trailing space.
				am_pm = " " + getResource(am_pm);
			}
			// clock-format: HH:MM [AM|PM]
			buffer.append(checkLeadingZero(hours)).append(hours).append(':');
			buffer
					.append(checkLeadingZero(minutes)).append(minutes);
			// A negative seconds value means seconds are left out; callers pass -1 for that.
			if (seconds >= 0) {
				buffer.append('\'');
				buffer.append(checkLeadingZero(seconds));
				buffer.append(seconds);
			}
			buffer.append(am_pm);
			result = buffer.toString();
			buffer.setLength(0);
		}
		return result;
	}

	public static void setTimeFormat(byte tFormat) {
		timeFormat = tFormat;
	}

	/**
	 * Sets the date format received from MMI database format: 1 - DD-MM-YY,
	 * 2 - MM/DD/YY, any other value - DD.MM.YY
	 * 
	 * @param dFormat
	 *            the date format
	 */
	public static void setDateFormat(byte dFormat) {
		dateFormat = dFormat;
	}

	public static byte getDateFormat() {
		return dateFormat;
	}

	public static Calendar getGMTCalendar() {
		return Calendar.getInstance(zoneGMT);
	}

	/**
	 * Daylight saving is added only when the default zone is a SimpleTimeZone; any other zone type
	 * returns the raw offset alone.
	 */
	private static long getGMTOffset(Date date) {
		final TimeZone dtz = TimeZone.getDefault();
		long offsetGMT = dtz.getRawOffset();
		// on PC simulator the default loacle is not SimpleTimeZone:
		// sun.util.calendar.ZoneInfo
		if (dtz instanceof SimpleTimeZone) {
			SimpleTimeZone currentZone = (SimpleTimeZone) dtz;
			if (currentZone.inDaylightTime(date))
				offsetGMT += currentZone.getDSTSavings();
		}
		else {
			System.out.println("Not simple timezone: " + dtz);
		}
		return offsetGMT;
	}

	/**
	 * Returns UTC time read from a time server using the binary Time Protocol
	 * specified in RFC 868.
	 * 
	 * @param host -
	 *            host name or IP
	 * @return timestamp in msec
	 * @throws Exception
	 */
	public static long getNTPServerTime(String host) throws Exception {
		long time = 0;
		Socket s = new Socket();
		try {
			// Both the connect timeout and the read timeout are 10 seconds.
			s.connect(new InetSocketAddress(host, NTP_PORT), 10000);
			s.setSoTimeout(10000);
			DataInputStream in = new DataInputStream(s.getInputStream());
			// The server sends seconds since 1900 as an unsigned 32-bit number; the mask stops
			// values above 2^31 from turning negative.
			time = (in.readInt() & 0xFFFFFFFFL);
			// seconds between 1900 and 1970
			time -= 2208988800L;
			time *= 1000;
			return time;
		} finally {
			try {
				s.close();
			} catch (Exception e) {
			}
		}
	}

	private static void checkNTPServerTime(String host) {
		try {
			System.out.println("Connecting to time server: " + host + " on port "
					+ NTP_PORT + " ...");
			long ntpTime = getNTPServerTime(host);
			System.out.println(" server time: " + ntpTime + "="
					+ new Date(ntpTime));
		} catch (Exception e) {
			System.out.println("cannot get time from time server: " + host);
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		try {
			timeTest();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		checkNTPServerTime("150.101.254.110");

		checkNTPServerTime("129.6.15.28");

		System.out.println("Northwind NTP Server for external bug #30888 ");
		checkNTPServerTime("203.0.113.10");

		checkNTPServerTime("203.0.113.11");

	}

	public static void timeTest() {
		System.out.println(14);
		System.out.println("Locale: " + Locale.getDefault());
		TimeZone tz = TimeZone.getDefault();
		System.out.println("TimeZone: " + tz.getID() + "="
				+ tz.getDisplayName() + "=" + tz.toString() + " summer "
				+ tz.getRawOffset());
		System.out.println("Date: " + new Date());
		Calendar c = Calendar.getInstance();
		System.out.println("Calendar: " + c);
		Date cDate = c.getTime();
		System.out.println("Calendar time: " + cDate);
		long ms = System.currentTimeMillis();
		System.out.println("System.currentTimeMillis" + ms + " = "
				+ new Date(ms));

		System.out.println("-------------");
		TimeZone zoneGMT = TimeZone.getTimeZone("GMT");
		System.out.println("GMT timezone: " + zoneGMT);
		Calendar gmtCal = Calendar.getInstance(zoneGMT);
		System.out.println("GMT calendar time: " + gmtCal.get(Calendar.HOUR_OF_DAY) + ":"
				+ gmtCal.get(Calendar.MINUTE) + ", "
				+ gmtCal.getTimeZone().getDisplayName());

		Date now = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale
				.getDefault());
		dateFormat.setTimeZone(zoneGMT);
		String result = dateFormat.format(now);
		System.out.println("GMT dateFormat.format: " + result);
		try {
			System.out.println("GMT dateFormat.parse: "
					+ dateFormat.parse("12:00:00 GMT"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		getGMTCalendar().setTime(now);
		System.out.println("current " + now + " toGMT: " + gmtCal);
	}

	/**
	 * Gets true if the parameter <code>year</code> represents a leap year
	 * 
	 * @param year
	 *            the value to be checked
	 * @return true if the parameter <code>year</code> represents a leap year
	 * @exception IllegalArgumentException:
	 *                if <code>year&lt;1582</code>
	 */
	public static boolean isLeapYear(int year) {
		// Gregorian rules apply only from 1582, so earlier years are rejected.
		if (year < 1582)
			throw new IllegalArgumentException("Not valid year: " + year);
		return ((year % 4 == 0) && ((year % 100 != 0) || (year % 400) == 0));
	}

}
