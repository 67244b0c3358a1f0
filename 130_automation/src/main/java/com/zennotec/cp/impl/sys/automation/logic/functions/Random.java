/*
 * Produces random values of one configured kind (boolean, number, time of day or date) between a
 * configured minimum and maximum. The constructor reads the data type, cycle time and range
 * borders. init publishes them as properties and, for a positive cycle time and a usable range,
 * registers with the Timer service found through the bundle context. In periodic mode each timer
 * callback pushes a new value into the logic scheme as OUT1; otherwise evaluate draws one when IN0
 * turns true. startTimer, stopTimer and release share isStarted so that registration and removal
 * are not repeated.
 */
package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.DateImpl;
import com.zennotec.cp.impl.sys.automation.TimeImpl;
import com.zennotec.cp.impl.sys.automation.logic.FunctionImpl;
import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.impl.sys.automation.logic.TimerFunction;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import org.osgi.framework.ServiceReference;

public class Random extends FunctionImpl implements TimerListener, TimerFunction {
	/**
	 * True only when cyclicTime is positive; it selects timer-driven output over input-triggered
	 * output.
	 */
	private boolean periodic;
	private int cyclicTime;
	private Object valueMin;
	private Object valueMax;
	private boolean isStarted;
	private java.util.Random random = new java.util.Random();

	public Random(LogicSchemeImpl logicScheme, ConfigNode funCN) {
		super(logicScheme, funCN);
		byte type = getByte(funCN, "INT_DATA_TYPE", 1, 4, (byte) 1);
		// The internal type must be set before the border lookups below, because getBorderValue
		// switches on it.
		setInternalDataType(convertType(type));
		cyclicTime = typeConverter.toNumber(funCN.getProperty("CYCLE_TIME")).intValue();
		// Values outside 0..86400 fall back to 0, which turns periodic mode off instead of
		// failing.
		if (cyclicTime < 0 || cyclicTime > 86400)
			cyclicTime = 0;
		periodic = cyclicTime > 0;
		valueMin = getBorderValue("RANGE_MIN", funCN);
		valueMax = getBorderValue("RANGE_MAX", funCN);
		isStarted = false;
	}

	protected void init() {

		// An existing CYCLE_TIME property is kept, while both range borders are always overwritten
		// with the parsed values.
		Object prop = getProperties().get("CYCLE_TIME");
		if (prop == null) {
			getProperties().put("CYCLE_TIME", new Long(cyclicTime));
		}
		getProperties().put("RANGE_MIN", valueMin);
		getProperties().put("RANGE_MAX", valueMax);

		// The timer starts only for a usable range: boolean FALSE..TRUE, or min not above max by
		// compareTo. An inverted range leaves the function idle.
		if ((getInternalDataType() == 1 && valueMin.equals(Boolean.FALSE) && valueMax.equals(Boolean.TRUE))
				|| ((Comparable) valueMin).compareTo(valueMax) <= 0) {
			startTimer();
		}

	}

	/**
	 * Missing properties get per-type defaults, such as 0..100 for numbers or 00:00:00..23:59:00
	 * for times. Present ones are converted by typeConverter.
	 */
	private Object getBorderValue(String property, ConfigNode funCN) {
		Object prop = funCN.getProperty(property);
		int type = getInternalDataType();
		if (prop == null) {
			switch (type) {
			case 1:
				return "RANGE_MIN".equals(property) ? Boolean.FALSE : Boolean.TRUE;
			case 2:
				return "RANGE_MIN".equals(property) ? new Long(0) : new Long(100);
			case 4:
				return "RANGE_MIN".equals(property) ? new TimeImpl(0, 0, 0) : new TimeImpl(23, 59, 0);
			case 5:
				return "RANGE_MIN".equals(property) ? new DateImpl(0, 0, 0) : new DateImpl(0, 1, 0);
			}
		} else {
			switch (type) {
			case 1:
				return typeConverter.toBoolean(prop);
			case 2:
				return typeConverter.toNumber(prop);
			case 4:
				return typeConverter.toTime(prop);
			case 5:
				return typeConverter.toDate(prop);
			}
		}
		throw new IllegalArgumentException("Unsupported data type: " + type);
	}

	public String getType() {
		return "LOG-RANDOM-1_0";
	}

	/**
	 * Unregisters from the timer before the base class release runs.
	 */
	protected void release() {
		stopTimer();
		super.release();
	}

	/**
	 * The flag is cleared only if the Timer service is found; otherwise the function still counts
	 * as started.
	 */
	public void stopTimer() {
		if (this.isStarted) {
			Timer timer = getTimerService();
			if (timer != null) {
				timer.removeListener(this, 0);
				this.isStarted = false;
			}
		}
	}

	private void startTimer() {
		// Does nothing outside periodic mode or when already registered; without a Timer service
		// the flag stays false.
		if (!this.isStarted && periodic) {
			Timer timer = getTimerService();
			if (timer != null) {
				// At the 86400 cap the multiplied cycle value is 86,400,000, which still fits in
				// an int.
				timer.addNotifyListener(this, 5, 1, cyclicTime * 1000, 0);
				this.isStarted = true;
			}
		}

	}

	public void timer(int timerId) {
		// Writes directly into the scheme under "<id>.OUT1", one level above this function, rather
		// than through setOutput as evaluate does.
		logicScheme.addValue(id + "." + "OUT1", getRandomValue(), getLevel() + 1);
	}

	private Timer getTimerService() {
		ServiceReference sr = getBundleContext().getServiceReference(Timer.class.getName());
		if (sr != null) {
			return (Timer) getBundleContext().getService(sr);
		}
		return null;
	}

	public boolean evaluate() {
		if (logicScheme == null)
			return false;

		// Manual draws happen only outside periodic mode and need the same range check that init
		// uses for the timer.
		if (((getInternalDataType() == 1 && valueMin.equals(Boolean.FALSE) && valueMax.equals(Boolean.TRUE))
				|| ((Comparable) valueMin).compareTo(valueMax) <= 0) && !periodic) {
			// IN0 must have changed and be true now, so an input that stays true does not cause
			// repeated draws.
			if (isChange("IN0") && getBoolean("IN0")) {
				setOutput("OUT1", getRandomValue());
			}
		}

		super.evaluate();
		return true;
	}

	private Object getRandomValue() {
		// Booleans ignore the borders. Numbers come back as a Double in [min, max): a range of
		// 0..100 gives values like 37.25 but never 100.0.
		int intDataType = getInternalDataType();
		if (intDataType == 1) {
			return new Boolean(this.random.nextBoolean());
		}

		Object rValue;
		switch (intDataType) {
		case 2:
			rValue = new Double(getInternalValue(((Number) this.valueMin).doubleValue(),
					((Number) this.valueMax).doubleValue()));
			break;
		case 4:
			rValue = getRandomTime();
			break;
		case 5:
			rValue = getRandomDate();
			break;
		default:
			throw new IllegalArgumentException("Unsupported internal data type: " + intDataType);
		}

		return rValue;
	}

	private Object getRandomDate() {
		DateImpl minDate = (DateImpl) valueMin;
		DateImpl maxDate = (DateImpl) valueMax;

		int minD = minDate.getDay();
		int minM = minDate.getMonth();
		int minY = minDate.getYear();
		int maxD = maxDate.getDay();
		int maxM = maxDate.getMonth();
		int maxY = maxDate.getYear();

		// When the years differ, any month 1..12 is drawn, because truncating [1, 13) never
		// reaches 13. Otherwise the month is truncated from [minM, maxM), and equal months give
		// that month.
		int rMon = minY < maxY ? (int) getInternalValue(1.0D, 13.0D) : (int) getInternalValue(minM, maxM);
		// Day is kept within the min/max days only when month and year do not span; otherwise any
		// day of the drawn month (of the max month for the default range's month 0) is used.
		int rDay = minM >= maxM && minY >= maxY ? (int) getInternalValue(minD, maxD) : (int) getInternalValue(1,
				getDaysOfMount(rMon > 0 ? rMon : maxM) + 1);
		int rYear = (int) getInternalValue(minDate.getYear(), maxDate.getYear());

		return new DateImpl(rDay, rMon, rYear);
	}

	private Object getRandomTime() {
		TimeImpl minTime = (TimeImpl) valueMin;
		TimeImpl maxTime = (TimeImpl) valueMax;

		int minH = minTime.getHour();
		int minM = minTime.getMinute();
		int minS = minTime.getSecond();
		int maxH = maxTime.getHour();
		int maxM = maxTime.getMinute();
		int maxS = maxTime.getSecond();

		// maxH + 1 makes the top hour reachable after truncation: for 0..23 the draw lies in [0,
		// 24) and truncates to 0..23.
		int rHour = (int) getInternalValue(minH, maxH + 1);
		// Minutes are held to minM only at the minimum hour and to maxM only at the maximum hour.
		// For 08:30..10:15, hour 9 allows 0..59.
		int rMin = (int) getInternalValue(rHour == minH ? minM : 0, (rHour == maxH ? maxM : 59) + 1);
		// Seconds are bounded by min/max seconds only at the min/max hour and minute; otherwise
		// 0..59 is used.
		int rSec = (int) getInternalValue(rHour == minH && rMin == minM ? minS : 0,
				(rHour == maxH && rMin == maxM ? maxS : 59) + 1);

		return new TimeImpl(rHour, rMin, rSec);
	}

	// random point between min and max (linear interpolation)
	private double getInternalValue(double min, double max) {
		// nextDouble lies in [0, 1), so the result is in [min, max) when min < max and equals min
		// when the two are equal. Callers truncate it to int.
		double x = random.nextDouble();
		return x * max + (1 - x) * min;
	}

	/**
	 * February always has 28 days; any number outside 1..12 throws.
	 */
	public static int getDaysOfMount(int mount) {
		int days;

		switch (mount) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			days = 31;
			break;
		case 2:
			days = 28;
			break;
		case 4:
		case 6:
		case 9:
		case 11:
			days = 30;
			break;
		default:
			throw new IllegalArgumentException("Invelid mount: " + mount);
		}

		return days;
	}

	// maps the configured data type to the internal data type
	private int convertType(byte type) {
		// Config types 1..4 map to internal types 1, 2, 4 and 5; any other byte falls through the
		// leading default to 1 (boolean).
		switch (type) {
		default:
		case 1:
			return 1;

		case 2:
			return 2;
		case 3:
			return 4;
		case 4:
			return 5;
		}
	}

}
