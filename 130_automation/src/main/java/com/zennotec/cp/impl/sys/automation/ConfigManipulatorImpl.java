package com.zennotec.cp.impl.sys.automation;

import com.zennotec.cp.sys.automation.ConfigManipulator;
import com.zennotec.cp.sys.config.ConfigNode;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

/**
 * Keeps ConfigNodes keyed by application id, plus a time factor that speeds up the automation
 * clock for simulation.
 */
public class ConfigManipulatorImpl implements ConfigManipulator {
	
	public final static boolean DEBUG = Boolean.getBoolean("bje.automation.debug");
	public final static boolean DEBUG_ALL = Boolean.getBoolean("bje.automation.debug.all");

	protected Hashtable configs = new Hashtable();
	protected int timeFactor = 1;
	protected long startOfTimeFactor;
	
	/**
	 * Adds a ConfigNode to the ConfigManipulator.
	 * 
	 * @param cn the added ConfigNode
	 * @param id the application unique id
	 */
	public void setConfig(ConfigNode cn, String id) {
		configs.put(id, cn);
	}
	
	/**
	 * Removes a ConfigNode from the ConfigManipulator.
	 * 
	 * @param id the application unique id
	 */
	public void removeConfig(String id) {
		configs.remove(id);
	}
	
	/**
	 * Splits an input string into an array of two on the specified position determined by the
	 * specified string separator 
	 * @param string the input string to be split
	 * @param ch the string separator
	 * @return an array of two strings
	 */
	public static String[] split(String string, String ch) {
		return split(string, ch, null);
	}
	
	/**
	 * Splits at the first separator only and skips one character after it. Example:
	 * split("app$cmd$x", "$") gives "app" and "cmd$x". A passed array is reused and must hold at
	 * least two elements.
	 */
	public static String[] split(String string, String ch, String[] result) {
		if (result==null)
			result = new String[2];
		
		int i = string.indexOf(ch);
		if (i!=-1) {
			result[0] = string.substring(0, i);
			result[1] = string.substring(i + 1);
			return result;
		} else {
			throw new IllegalArgumentException("The string '" + string + "' does not have expected separator: " + ch);
		}
	}
	
	public int getTimeFactor() {
		return timeFactor; 
	}
	
	public void setTimeFactor(int f) {
		// Any factor of 1 or below turns acceleration off and clears the reference point.
		if (f<=1) {
			startOfTimeFactor = 0;
			timeFactor = 1;
		} else {
			startOfTimeFactor = System.currentTimeMillis();
			timeFactor = f;
		}
	}
	
	public Calendar getCalendar() {
		Calendar cal = Calendar.getInstance();
		if (timeFactor<=1) return cal;
		
		Date d = cal.getTime();
		long factorTime = convertRealToFactorAbsTime(d.getTime());
		d.setTime(factorTime);
		cal.setTime(d);
		return cal;
	}
	
	protected long convertRealToFactorAbsTime(long realTime) {
		if (timeFactor<=1)
			return realTime;
		
		// Time since the reference point is stretched by the factor. Example: factor 60, 10 s
		// after the start gives 600 s of factor time past the start.
		return startOfTimeFactor + (realTime - startOfTimeFactor) * timeFactor;
	}
	
	protected long convertFactorToRealRelativeTime(long factorTime) {
		long realTime = factorTime;
		if (timeFactor>1) {
			// Divides by the factor and adds a small margin, timeFactor/1000 + 2 ms, so a timer
			// converted back to real time fires slightly late rather than early. Example: 60000
			// with factor 60 gives 1002.
			realTime = realTime/timeFactor + timeFactor/1000 + 2 ;
		}
		return realTime;
	}
	
	protected long convertFactorToRealAbsTime(long absFactorTime) {
		if (timeFactor<=1)
			return absFactorTime;
		
		return startOfTimeFactor + convertFactorToRealRelativeTime(absFactorTime-startOfTimeFactor);
	}
}
