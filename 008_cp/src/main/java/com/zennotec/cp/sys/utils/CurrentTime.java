package com.zennotec.cp.sys.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Process-wide clock that can run faster than real time: simulated time = currentTime + elapsed
 * real millis * factor.
 */
public class CurrentTime {

	public static final String TIME_SIM_MODE = "com.zennotec.app.sim.timesim"; // framework
																			// property

	public static CurrentTime instance = null;
	// If true the time runs slow according to the daily time table
	private boolean enabledTimeLapseMode = false;

	/**
	 * Lazy creation is not synchronized, so two threads racing on the first call can each build an
	 * instance; the public field can also be replaced from outside.
	 */
	public static CurrentTime getInstance() {
		if (instance == null) {
			instance = new CurrentTime();
		}
		return instance;
	}

	/**
	 * The real time from which the passed time is counted
	 */
	private long savedRealCurrentTime;
	/**
	 * The time since the Date 1,1,1970 to the moment when the current the
	 * <code>setCurrentTime(...)</code> method is called
	 */
	private long currentTime;
	/**
	 * The factor in which the current simulation time wil pass faster
	 */
	private int factor;

	private CurrentTime() {
		reset();
	}

	/**
	 * @return the enabledTimeLapseMode
	 */
	public boolean isEnabledTimeLapseMode() {
		return enabledTimeLapseMode;
	}

	/**
	 * @param enabledTimeLapseMode
	 *            the enabledTimeLapseMode to set
	 */
	public void setEnabledTimeLapseMode(boolean enabledTimeLapseMode) {
		this.enabledTimeLapseMode = enabledTimeLapseMode;
	}

	/**
	 * Sets the time simulation speed: specifies the coefficient which will
	 * determine how many time faster the simulation time will pass
	 * relative to the "reality" time passage. E.g. if <code>factor</code> is
	 * set to 2 the time will pass twice faster n the simulation mode vs. the
	 * "reality". Default value is 1: thus in simulation mode the time passes
	 * with the same speed as in "reality"
	 * 
	 * @param factor
	 *            the factor in which the time should pass faster, if < 2 the
	 *            simulation mode will be turned off
	 */
	public synchronized void setTimeFactor(int factor) {
		// A factor of 1 or less restores real time; reset() sets factor to 1 and resynchronises
		// with the system clock.
		if (factor < 2) { // disable simulation mode
			reset();
		} else {
			// Freezes the simulated time reached so far as the new base before changing the rate,
			// so the clock does not jump. Example: base 1000, 500 ms real elapsed at factor 2
			// gives 2000; that becomes the base and counting restarts from there.
			setCurrentTime(getCurrentTime());
			this.factor = factor;
		}
	}

	public int getTimeFactor() {
		return this.factor;
	}

	public synchronized void setCurrentTime(long currentTimeMills) {
		savedRealCurrentTime = System.currentTimeMillis();
		currentTime = currentTimeMills;
	}

	/**
	 * Not synchronized, so a reader concurrent with setCurrentTime may pair a new base with an old
	 * savedRealCurrentTime.
	 */
	public long getCurrentTime() {
		long realPassedTime = System.currentTimeMillis() - savedRealCurrentTime;
		return currentTime + (realPassedTime * factor);
	}

	/**
	 * Gets the simulated value of the date/time with respect to the field.
	 * <p>
	 * Important: the return value of the <code>Date()</code> constructors or the
	 * <code>System/currentTimeMills()</code> SHOULD NOT be used for the
	 * simulation instead of this getter - it's meaning of the
	 * <code>currentTimeMills</code> is not defined. It could be: (1)
	 * milliseconds passed till 1,1,1970 in the real world (2) ... under control
	 * of the tested application (3) milliseconds since some point of the
	 * remote/local time protocol based on the adequate timeZone (4) ... all
	 * present and future JVM inplementation dependent values
	 * 
	 * @param calendarField
	 *            a date field representation
	 * @return the special field of the simulated date/time
	 */
	public int getDateField(int calendarField) {
		// Uses the current simulated time, including the time elapsed since the base was set.
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(getCurrentTime()));
		return cal.get(calendarField);
	}

	private void reset() {
		savedRealCurrentTime = System.currentTimeMillis();
		currentTime = savedRealCurrentTime;
		factor = 1;
	}

}
