package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.Logger;
import com.zennotec.cp.impl.sys.automation.logic.FunctionImpl;
import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.impl.sys.automation.logic.TimerFunction;
import com.zennotec.cp.sys.astro.AstroHandler;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Calendar;

import org.osgi.framework.ServiceReference;

/**
 * SunRS function
 */
public class SunRS extends FunctionImpl implements TimerListener, TimerFunction {
	private boolean isStarted;
	private boolean hasSunriseEvent = false;
	private boolean hasSunsetEvent = false;

	int dayOfYear;
	int sunriseTime;
	int sunsetTime;

	public SunRS(LogicSchemeImpl logicScheme, ConfigNode funCN) {
		super(logicScheme, funCN);

		isStarted = false; // main timer is not started yet

		// default initial values
		dayOfYear = -1;
		setInternalDataType(1);
	}

	public String getType() {
		return "LOG-SUN-1_0";
	}

	/**
	 * Initialization method
	 */
	protected void init() {
		// Starts the minute timer as soon as the function is set up, without waiting for an input
		// change.
		evaluate();
	}

	/**
	 * Method for releasing (disconnecting) function
	 */
	protected void release() {
		stopTimer(); // stop timer
		super.release();
	}

	public boolean evaluate() {
		if (logicScheme == null)
			return false; // not evaluated (not configured)

		// check for input change - enabling
		Object enable = getValue("IN0"); // enabling input signal
		// A missing IN0 counts as enabled, so the timer runs.
		if (enable != null && !typeConverter.toBoolean(enable)) {
			// enabling is low -> turn off
			stopTimer();

		}
		else {
			// enabling pin is missing or true
			startTimer();
		}

		super.evaluate(); // refresh function with new input state
		return true; // function has been successfully evaluated
	}

	/**
	 * Stops the daily timer
	 */
	public void stopTimer() {
		if (isStarted) {
			Timer timerService = getTimerService();
			if (timerService != null) {
				timerService.removeListener(this, 0);
				timerService.removeListener(this, 1);
				isStarted = false;
			}
		}
	}

	/**
	 * Starts the daily timer
	 */
	private void startTimer() {
		// isStarted is set only when a timer service is found, so a later evaluation retries the
		// start.
		if (!isStarted) {

			Timer timerService = getTimerService();
			if (timerService != null) {
				// Checks at once, so an event due now is not delayed by the first minute.
				checkSunriseSunset();
				// check every minute
				timerService.addNotifyListener(this, 5, 1, 60 * 1000, 0);
				isStarted = true;
			}
		}
	}

	/**
	 * Timer event: re-check sunrise/sunset
	 * 
	 * @param timerIndex
	 */
	public void timer(int timerIndex) {
		checkSunriseSunset();
	}

	private void checkSunriseSunset() {
		Calendar calendar = Calendar.getInstance();
		int currentDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
		// Times are loaded once per day of the year. When AstroHandler is missing, the earlier
		// values stay in use and are not retried until the next day.
		if (currentDayOfYear != dayOfYear) {
			dayOfYear = currentDayOfYear;
			hasSunriseEvent = false;
			hasSunsetEvent = false;

			AstroHandler aHandler = getAstroHandler();
			if (aHandler != null) {
				sunriseTime = aHandler.getSunriseTime(dayOfYear);
				sunsetTime = aHandler.getSunsetTime(dayOfYear);
			} else {
				// Something went wrong. There is no time for sunset/sunrise events
				String warning = "Error in calculation of Sunrise/Sunset function. AstroHandler is not available.";
				Logger.error(warning, new RuntimeException(warning));
			}
		}

		// Window is (time - 30, time + 30] in seconds since midnight. With one-minute ticks, each
		// event time lies in the window of one tick. Example: 21600 covers 21571 to 21630.
		int time = getCurrentTimeInSeconds(calendar);
		int min = time - 30;
		int max = time + 30;
		if (min < sunriseTime && sunriseTime <= max) {
			// Only TRUE is written. Nothing here writes FALSE to OUT1 or OUT2.
			logicScheme.addValue(id + "." + "OUT1", Boolean.TRUE, getLevel() + 1); // Just put TRUE, and not adjust the internal data type
			hasSunriseEvent = true;
			hasSunsetEvent = false;
		} else if (min < sunsetTime && sunsetTime <= max) {
			logicScheme.addValue(id + "." + "OUT2", Boolean.TRUE, getLevel() + 1); // Just put TRUE, and not adjust the internal data type
			hasSunsetEvent = true;
			hasSunriseEvent = false;
		} else {
			// If some time events are missed, force an event if it is the right time
			if (min - 30 < sunriseTime && sunriseTime <= time && !hasSunriseEvent)
				logicScheme.addValue(id + "." + "OUT1", Boolean.TRUE, getLevel() + 1); // Just put TRUE, and not adjust the internal data type
			else if (min - 30 < sunsetTime && sunsetTime <= max && !hasSunsetEvent)
				logicScheme.addValue(id + "." + "OUT2", Boolean.TRUE, getLevel() + 1); // Just put TRUE, and not adjust the
			// internal data type

			hasSunriseEvent = false;
			hasSunsetEvent = false;
		}
	}

	private AstroHandler getAstroHandler() {
		ServiceReference sR = getBundleContext().getServiceReference(
				AstroHandler.class.getName());

		if (sR != null) {
			return (AstroHandler) getBundleContext().getService(sR);
		}
		return null;
	}

	/**
	 * Retrieves the Timer service object of the implementation bundle
	 * 
	 * @return the Timer service or null
	 */
	private Timer getTimerService() {
		ServiceReference sR = getBundleContext().getServiceReference(
				Timer.class.getName());

		if (sR != null) {
			return (Timer) getBundleContext().getService(sR);
		}
		return null;
	}

	/**
	 * Calculates the time in seconds
	 * 
	 * @param calendar
	 * @return seconds since midnight
	 */
	private int getCurrentTimeInSeconds(Calendar calendar) {
		// Example: 13:05:20 gives 46800 + 300 + 20 = 47120.
		return calendar.get(calendar.HOUR_OF_DAY) * 60 * 60 + calendar.get(calendar.MINUTE) * 60 + calendar.get(calendar.SECOND);
	}
}
