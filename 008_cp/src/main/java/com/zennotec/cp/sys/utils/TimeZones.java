/*
 * Maps a choice index to a time zone id and to the resource key of that zone's localized name,
 * both read from one fixed array, so an index is valid from 0 to getCount() - 1.
 */
package com.zennotec.cp.sys.utils;

/**
 * The time zones a user can choose, ordered by their offset to UTC. Index 32 is the panel's
 * default zone.
 */
public class TimeZones {

	/**
	 * The entries are IANA tz database ids; since callers work with indexes, inserting or removing
	 * an entry shifts every later index, including the default at 32, which is "Europe/Berlin".
	 */
	private static final String[] IDS = {
		"Etc/GMT+12", "Pacific/Midway", "Pacific/Honolulu", "America/Anchorage", "America/Los_Angeles",
		"America/Tijuana", "America/Denver", "America/Phoenix", "America/Chicago", "America/Mexico_City",
		"America/Regina", "America/New_York", "America/Indiana/Indianapolis", "America/Bogota",
		"America/Caracas", "America/Halifax", "America/Santiago", "America/St_Johns", "America/Sao_Paulo",
		"America/Argentina/Buenos_Aires", "America/Godthab", "Atlantic/South_Georgia", "Atlantic/Azores",
		"Atlantic/Cape_Verde", "Africa/Casablanca", "Europe/London", "Europe/Dublin", "Europe/Lisbon",
		"Europe/Amsterdam", "Europe/Belgrade", "Europe/Brussels", "Europe/Warsaw", "Europe/Berlin",
		"Europe/Vienna", "Europe/Zurich", "Europe/Paris", "Europe/Rome", "Europe/Madrid", "Europe/Stockholm",
		"Africa/Lagos", "Europe/Athens", "Europe/Bucharest", "Africa/Cairo", "Africa/Johannesburg",
		"Europe/Helsinki", "Europe/Istanbul", "Asia/Jerusalem", "Asia/Baghdad", "Asia/Riyadh", "Europe/Moscow",
		"Africa/Nairobi", "Asia/Tehran", "Asia/Dubai", "Asia/Baku", "Asia/Kabul", "Asia/Yekaterinburg",
		"Asia/Karachi", "Asia/Kolkata", "Asia/Kathmandu", "Asia/Almaty", "Asia/Dhaka", "Asia/Yangon",
		"Asia/Bangkok", "Asia/Krasnoyarsk", "Asia/Shanghai", "Asia/Hong_Kong", "Asia/Singapore",
		"Australia/Perth", "Asia/Taipei", "Asia/Tokyo", "Asia/Seoul", "Australia/Adelaide", "Australia/Darwin",
		"Australia/Brisbane", "Australia/Sydney", "Pacific/Guam", "Australia/Hobart", "Asia/Vladivostok",
		"Asia/Magadan", "Pacific/Auckland", "Pacific/Fiji", "Pacific/Tongatapu"
	};

	public static int getCount() {
		return IDS.length;
	}

	/**
	 * An index outside 0 to getCount() - 1 throws ArrayIndexOutOfBoundsException; there is no
	 * fallback zone.
	 */
	public static String getTimeZoneId(int index) {
		return IDS[index];
	}

	/**
	 * @return the key of the zone's localized name
	 */
	public static String getResourceKey(int index) {
		// The key is the id with a prefix, e.g. index 25 gives "TIMEZONE.Europe/London".
		return "TIMEZONE." + IDS[index];
	}
}
