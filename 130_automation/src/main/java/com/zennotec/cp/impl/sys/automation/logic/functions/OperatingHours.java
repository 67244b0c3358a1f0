/*
 * Publishes an hour count on OUT1: the system property bje.cp.op.hours if it is set, otherwise the
 * tick divided by one hour. While IN0 is true or absent, an hourly timer taken from the OSGi
 * service registry republishes the count. A false IN0 stops that timer. isStarted guards start and
 * stop so repeated evaluations register the listener at most once.
 */
package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.logic.FunctionImpl;
import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.impl.sys.automation.logic.TimerFunction;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import org.osgi.framework.ServiceReference;

public class OperatingHours extends FunctionImpl implements TimerListener,
		TimerFunction {

	private boolean isStarted;
	/**
	 * Milliseconds per hour, 3,600,000.
	 */
	private long oneHour = 60*60*1000;
    private String OP_HOURS = "bje.cp.op.hours";

	public OperatingHours(LogicSchemeImpl logicScheme, ConfigNode funCN) {
		super(logicScheme, funCN);
		setInternalDataType(1);
	}

	public String getType() {
		return "LOG-HOURS-1_0";
	}

	/**
	 * Init this function.
	 */
	protected void init() {
		isStarted = false;
		calculate(true);
	}

	/**
	 * Make logic function to release all its resources.
	 */
	protected void release() {
		stopTimer();
		super.release();
	}

	public void stopTimer() {
		// Without a Timer service nothing changes, so isStarted stays true and a later call
		// retries.
		if (isStarted) {
			Timer timer = getTimerService();
			if (timer != null) {
				timer.removeListener(this, 0);
				isStarted = false;
				inited = false;
			}
		}
	}

	protected void startTimer() {
		// Without a Timer service isStarted stays false, so the next evaluation tries again.
		if (!isStarted) {
			Timer timer = getTimerService();
			if (timer != null) {
				timer.addNotifyListener(this, 5,
						1, oneHour, 0);
				isStarted = true;
			}
		}
	}

	private Timer getTimerService() {
		// Returns null when no Timer service is registered, which turns start and stop into
		// no-ops.
		ServiceReference sr = getBundleContext().getServiceReference(Timer.class.getName());
		if (sr != null) {
			return (Timer) getBundleContext().getService(sr);
		}
		return null;
	}

	public boolean evaluate() {
		boolean result = calculate(false);
		printAll(logicScheme);
		super.evaluate();
		return result;
	}

	private boolean calculate(boolean init) {
		if (logicScheme == null) {
			return false;
		}

		Object data = getValue("IN0");
		if (data != null) {
			boolean active = typeConverter.toBoolean(data);
			if (!active) {
				stopTimer();
			}
			else {
				startTimer();
				// During init the value is queued into the scheme one level deeper instead of
				// being set directly, in the same way the timer callback delivers it.
				if (init) {
					logicScheme.addValue(id + "." + "OUT1", new Long(
							getOperationgHours()), getLevel() + 1); // result
				}
				else {
					setOutput("OUT1", new Long(getOperationgHours())); // result
				}
			}
		}
		else {
			// An absent IN0 is treated like true: the timer runs and the count is published.
			startTimer();
			if (init) {
				logicScheme.addValue(id + "." + "OUT1", new Long(
						getOperationgHours()), getLevel() + 1); // result
			}
			else {
				setOutput("OUT1", new Long(getOperationgHours())); // result
			}
		}
		return true;
	}

	private long getOperationgHours() {
        String prop = System.getProperty(OP_HOURS);
        if (prop != null) {
            // For example, the property "12" yields 12 whatever the tick. A non-numeric value
            // makes parseInt throw NumberFormatException.
            return Integer.parseInt(prop);
        }
		// For example, a tick of 7,200,000 ms gives 2.
		return Time.getTick() / oneHour;
	}

	public void timer(int timerId) {
		logicScheme.addValue(id + "." + "OUT1", new Long(getOperationgHours()),
				getLevel() + 1); // result
	}
}
