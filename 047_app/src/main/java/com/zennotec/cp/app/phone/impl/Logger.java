package com.zennotec.cp.app.phone.impl;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.osgi.framework.BundleContext;

/**
 * Logging class used for the bundle.
 */
public class Logger {
	public static final String HEADER = "Phone";
	
	public static final String LOG_PID = "bje.cp.phone.debug";

	// application specific levels
	public static final int DEFAULT_LEVEL = 2;
	
	public static final int PHONE_LEVEL = 3;
	
	public static final int VOIP_LEVEL = 4;
	
	public static final int OUTGOING_CALL_LEVEL = 5;
	
	public static final int INCOMING_CALL_LEVEL = 6;	
	
	/**
	 * Read once when the class loads from the system property bje.cp.phone.debug; changing the
	 * property later has no effect.
	 */
	private static final boolean DEBUG_ON = Boolean.getBoolean(LOG_PID);
	
	/**
	 * A single shared Calendar, guarded because getTimePrefix is synchronized.
	 */
	private static Calendar calendar;
	
	/**
	 * Static but set by the constructor, so the last Logger built replaces the log for every
	 * static call, and close() clears it for all of them.
	 */
	private static ManagedLog log;
	
	// the levels are mapped to logical names
	private			 HashIntObjNS mapping = new HashIntObjNS(3);
	
	// constructor
	public Logger (final BundleContext context) {
		// add all of the levels to the hashtable
		mapping.put(0, "DEBUG_ALL");
		mapping.put(1, "PRINT_ON_CONSOLE");

		mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");
		
		mapping.put(PHONE_LEVEL, "PHONE_LEVEL");
		mapping.put(VOIP_LEVEL, "VOIP_LEVEL");
		mapping.put(OUTGOING_CALL_LEVEL, "OUTGOING_CALL_LEVEL");
		mapping.put(INCOMING_CALL_LEVEL, "INCOMING_CALL_LEVEL");
		
		log = new ManagedLog (context, mapping, LOG_PID, null);
	}
	
	public static boolean isDebugOn() {
		// The system property turns debugging on for every level, whatever level ManagedLog has
		// set.
		return DEBUG_ON || (log != null && log.getLevel(DEFAULT_LEVEL));
	}
	
	public static boolean isDebugOn(int level) {
		return DEBUG_ON || (log != null && log.getLevel(level));
	}
	
	/**
	 * Prints the debug message with the default level.
	 * @param message
	 *            Message to be printed
	 */
	public static void debug(final String message) {
		debug(DEFAULT_LEVEL, message, null);
	}
	
	/**
	 * Prints the debug message with the default level.
	 * @param message
	 *            Message to be printed
	 * @param t
	 *            Throwable object
	 */
	public static void debug(final String message, final Throwable t) {
		debug (DEFAULT_LEVEL, message, t);
	}	
	
	/**
	 * Prints the debug message with the specified level.
	 * 
	 * @param level
	 *            The level at which the message should be printed
	 * @param message
	 *            Message to be printed
	 */
	public static void debug(final int level, final String message) {
		debug(level, message, null);
	}
	
	/**
	 * Prints the debug message with the specified level.
	 * 
	 * @param level
	 *            The level at which the message should be printed
	 * @param message
	 *            Message to be printed
	 * @param t
	 *            Throwable object
	 */
	public static void debug(final int level, final String message, final Throwable t) {
		// Console output depends only on the system property; the ManagedLog copy below is written
		// whenever a log exists, with ManagedLog left to filter it by level.
		if (DEBUG_ON) {
			System.out.println(getTimePrefix() + " [" + HEADER + "]" + message);
			if (t != null) {
				t.printStackTrace();
			}
		}
		if (log != null) {
			log.logDebug(HEADER, level, message, t);
		}
	}
	
	public static void error(final String message) {
		error(message, null);
	}
	
	public static void error(final String message, final Throwable t) {
		if (DEBUG_ON) {
			System.out.println(getTimePrefix() + " ERR:[" + HEADER + "]" + message);
			if (t != null) {
				t.printStackTrace();
			}
		}
		if (log != null) {
			log.logError(HEADER, DEFAULT_LEVEL, message, t);
		}
	}	
	
	/**
	 * Logs an info with the specified level
	 * @param message the message to log
	 * @param level the level at which to set the log 
	 */
	public static void info(int level, String message) {
		// Unlike debug and error, info always prints to the console, even with debugging off.
		System.out.println("[" + HEADER + "]" + message);
		if (log != null) {
			log.logInfo(HEADER, level, message);
		}
	}
		
	private static synchronized String getTimePrefix() {
		if (calendar == null) {
			calendar = Calendar.getInstance (TimeZone.getDefault(), Locale.getDefault());
		}
		Date d = calendar.getTime();
		d.setTime(System.currentTimeMillis());
		calendar.setTime(d);
		// Fields are not zero-padded, so 9:05:03.007 prints as "9:5:3.7".
		return calendar.get(Calendar.HOUR_OF_DAY) + ":" +
			calendar.get(Calendar.MINUTE) + ":" +
			calendar.get(Calendar.SECOND) + "." +
			calendar.get(Calendar.MILLISECOND);
	}	
	
	public void close() {
		if (log != null) {
			log.close();
		}
		// Set to null so static calls after close skip ManagedLog instead of using a closed log.
		log = null;
		mapping = null;
	}
}
