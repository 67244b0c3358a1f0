/*
 * Clock function that publishes the current date on OUT1 and the current time on OUT2. While IN0
 * is absent or true, initTimer sets both outputs and arms a one-shot timer for just after the next
 * full second. That tick starts a one-second periodic timer. Each tick publishes the time, plus
 * the date when the day of month changed, at the next level. A false IN0 or release removes the
 * listener.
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

import java.util.Calendar;

import org.osgi.framework.ServiceReference;

public class Date extends FunctionImpl implements TimerListener, TimerFunction {

	private boolean isStarted = false;
	private boolean inited = false;
	/**
	 * Day of month last published, shared by initTimer and timer to detect a change of date.
	 */
	private int day;

	public Date(LogicSchemeImpl logicScheme, ConfigNode funCN) {
		super(logicScheme, funCN);
		setInternalDataType(1);
	}

	@Override
	public String getType() {
		return "LOG-DATE-1_0";
	}

	@Override
	protected void release() {
		stopTimer();
		super.release();
	}

	@Override
	protected void init() {
		calculate(true);
	}

	public boolean evaluate() {
		boolean result = calculate(false);
		printAll(logicScheme);
		super.evaluate();
		return result;
	}

	public boolean calculate(boolean init) {
		if (logicScheme == null)
			return false;
		// IN0 - enable
		Object value = getValue("IN0");
		if (value != null && !typeConverter.toBoolean(value)) {
			stopTimer();
		} else {
			initTimer(init);
		}
		return true;
	}

	public void timer(int timerId) {
		// startTimer does nothing once the periodic listener is registered, so only the first,
		// one-shot tick adds it.
		startTimer();
		Calendar calendar = Calendar.getInstance();
		int field = calendar.get(Calendar.DAY_OF_MONTH);
		String sources[];
		Object values[];
		if (field != day) {
			day = field;
			sources = new String[2];
			values = new Object[2];
			sources[0] = id + '.' + "OUT1";
			values[0] = new DateImpl(System.currentTimeMillis());
		} else {
			sources = new String[1];
			values = new Object[1];
		}
		// The time always takes the last slot, so the arrays hold the date and the time on a new
		// day, and only the time otherwise.
		sources[sources.length - 1] = id + '.' + "OUT2";
		values[values.length - 1] = new TimeImpl();
		logicScheme.addValue(sources, values, getLevel() + 1);
	}

	public void stopTimer() {
		if (isStarted || inited) {
			Timer timer = getTimerService();
			if (timer != null) {
				timer.removeListener(this, 0);
				// The flags are cleared only when the timer service was found, so a later stop
				// tries the removal again.
				isStarted = inited = false;
			}
		}
	}

	protected void startTimer() {
		if (!isStarted) {
			Timer timer = getTimerService();
			if (timer != null) {
				// periodic notification every second
				timer.addNotifyListener(this, 5, 1, 1000, 0);
				isStarted = true;
			}
		}
	}

	private Timer getTimerService() {
		// The timer is looked up from the OSGi bundle context on every call, and the result is
		// null when no Timer service is registered.
		ServiceReference sr = getBundleContext().getServiceReference(Timer.class.getName());
		if (sr != null) {
			return (Timer) getBundleContext().getService(sr);
		}
		return null;
	}

	private void initTimer(boolean init) {
		DateImpl date = new DateImpl();
		day = date.getDay();
		if (init) {
			// At init the values are queued on the scheme at the next level instead of being set
			// as outputs.
			logicScheme.addValue(new String[] { id + '.' + "OUT1", id + '.' + "OUT2" }, new Object[] { date, new TimeImpl() }, getLevel() + 1);
		} else {
			setOutput("OUT1", date);
			setOutput("OUT2", new TimeImpl());
		}
		if (!isStarted && !inited) {
			long currentTime = System.currentTimeMillis();
			// one-shot notification shortly after the next full second
			long millies = 1050 - currentTime % 1000;
			if (millies > 0) {
				// The one-shot listener is added only if the timer service is found.
				Timer timer = getTimerService();
				if (timer != null) {
					inited = true;
					timer.addNotifyListener(this, 5, 0, millies, 0);
				}
			} else {
				inited = true;
				startTimer();
			}
		}
	}

}
