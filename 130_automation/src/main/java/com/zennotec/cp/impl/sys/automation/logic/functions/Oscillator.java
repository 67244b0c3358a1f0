/*
 * Produces a square wave on OUT3, alternating between highValue and lowValue. The value is high
 * for IN0 (pulse width) seconds and low for the rest of the IN1 (cycle) seconds. IN2 enables the
 * wave, and an absent IN2 counts as enabled. init writes the configuration back and evaluates once
 * so the wave starts. Timer callbacks alternate between event 0 (end of the high phase) and event
 * 1 (end of the low phase), each scheduling the other. With OPERATION_MODE 2 the first callback
 * does not reschedule, giving a single pulse.
 */
package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.logic.FunctionImpl;
import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.impl.sys.automation.logic.TimerFunction;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import org.osgi.framework.ServiceReference;

public class Oscillator extends FunctionImpl implements TimerListener,
		TimerFunction {

	private boolean isStarted;
	private int pulseWidth;
	private int cycle;
	private boolean cyclicMode;
	private byte outDataType;
	private Object lowValue;
	private Object highValue;

	public Oscillator(LogicSchemeImpl logicScheme, ConfigNode funCN) {
		super(logicScheme, funCN);
		isStarted = false;
		pulseWidth = 1;
		cycle = 2;

		// The branches below use 1 for Boolean outputs and 2 for numeric ones.
		outDataType = getByte(funCN, "OUT_DATA_TYPE", 1, 2, (byte) 1); // bool,
																	   // long

		Object value = funCN.getProperty("LOW_VALUE");
		if (value == null) {
			// Defaults are false/true for Boolean output and 0/1 for numeric output.
			lowValue = outDataType == 1 ? (Object) Boolean.FALSE
					: (Object) new Long(0);
		}
		else {
			lowValue = outDataType == 1 ? (Object) typeConverter.toBoolean(value)
					: (Object) typeConverter.toNumber(value);
		}

		value = funCN.getProperty("HIGH_VALUE");
		if (value == null) {
			highValue = outDataType == 1 ? (Object) Boolean.TRUE
					: new Long((long) 1);
		}
		else {
			highValue = outDataType == 1 ? (Object) typeConverter.toBoolean(value)
					: (Object) typeConverter.toNumber(value);
		}

		cyclicMode = true;
		// Any OPERATION_MODE other than 2 keeps cyclic mode.
		value = funCN.getProperty("OPERATION_MODE");
		if (value != null) {
			if (typeConverter.toNumber(value).intValue() == 2) {
				cyclicMode = false;
			}
		}
	}

	public String getType() {
		return "LOG-OSC-1_0";
	}

	/**
	 * Make logic function to release all its resources.
	 */
	protected void release() {
		stopTimer();
		super.release();
	}

	/**
	 * Init this function.
	 */
	protected void init() {
		Object prop = getProperties().get("OUT_DATA_TYPE");
		if (prop == null) {
			getProperties().put("OUT_DATA_TYPE", new Long(outDataType));
		}
		getProperties().put("LOW_VALUE", lowValue);
		getProperties().put("HIGH_VALUE", highValue);

		evaluate();
	}

	private void startTimer() {
		if (!isStarted) {
			// Requires 0 < pulseWidth < cycle. The defaults 1 and 2 pass, but pulseWidth 3 with
			// cycle 3 fails; that raises OUT4 and leaves the timer stopped.
			if ((cycle >= 0) && ((pulseWidth > 0) && (pulseWidth < cycle))) {
				setOutputAlways("OUT4", Boolean.FALSE, false); // no error
				Timer timer = getTimerService();
				if (timer != null) {
					// The output goes high at once, and event 0 fires after pulseWidth seconds to
					// end the high phase.
					setOutputAlways("OUT3", highValue); // default value
					timer.addNotifyListener(this, 5,
							0, pulseWidth * 1000, 0);
					isStarted = true;
				}
				else {
					// Without a Timer service the output is held low and isStarted stays false, so
					// a later evaluation retries.
					setOutputAlways("OUT3", lowValue); // default value
				}
			}
			else {
				setOutputAlways("OUT4", Boolean.TRUE); // invalid pulsewidth or cycle
			}
		}
	}

	private Timer getTimerService() {
		ServiceReference sr = getBundleContext().getServiceReference(
				Timer.class.getName());
		if (sr != null) {
			return (Timer) getBundleContext().getService(sr);
		}
		return null;
	}

	/**
	 * Stop the timer associated with this OSC.
	 */
	public void stopTimer() {
		if (isStarted) {
			Timer timer = getTimerService();
			if (timer != null) {
				// Both event ids are removed because either phase may be pending.
				timer.removeListener(this, 0);
                timer.removeListener(this, 1);
				isStarted = false;
			}
		}
	}

	/**
	 * Toggle the output and schedule the next phase of the cycle.
	 * 
	 * @param event
	 *            0 when the high phase ends, 1 when the low phase ends
	 */
	public void timer(int event) {
		// For example, with pulseWidth 1 and cycle 5, event 0 writes low and schedules event 1
		// after 4 s. Event 1 then writes high and schedules event 0 after 1 s.
		int time = pulseWidth;
		int newEvent = 0;
		if (event == 0) {
			time = cycle - pulseWidth;
			newEvent = 1;
		}

		Timer timer = getTimerService();
		if (timer != null && cyclicMode) {
			timer.addNotifyListener(this, 5,
					0, time * 1000, newEvent);
		}
		else {
			// In single-pulse mode, or without a timer, clearing isStarted lets the next
			// evaluation start a new pulse.
			isStarted = false;
		}

		// Like other timer-driven values, it is fed into the scheme one level deeper.
		logicScheme.addValue(id + "." + "OUT3",
				event == 0 ? lowValue : highValue, getLevel() + 1);
	}

	public boolean evaluate() {
		boolean result = calculate();
		super.evaluate();
		return result;
	}

	private boolean calculate() {
		if (logicScheme == null) {
			return false;
		}
		Object value = getValue("IN2");
		if (value != null) {
			boolean enabled = typeConverter.toBoolean(value);
			if (!enabled) {
				stopTimer();
			}
			else {
				value = getValue("IN0");
				if (value != null) {
					int pw = typeConverter.toNumber(value).intValue();
					// A new pulse width or cycle stops the running timer so that startTimer
					// restarts the wave, beginning high, with the new timing.
					if (pulseWidth != pw) { // new
						pulseWidth = pw;
						stopTimer();
					}
				}
				value = getValue("IN1");
				if (value != null) {
					int c = typeConverter.toNumber(value).intValue();
					if (cycle != c) { // new
						cycle = c;
						stopTimer();
					}
				}
				startTimer();
			}
		}
		else {
			// This mirrors the enabled branch, because an absent IN2 means enabled.
			value = getValue("IN0");
			if (value != null) {
				int pw = typeConverter.toNumber(value).intValue();
				if (pulseWidth != pw) { // new
					pulseWidth = pw;
					stopTimer();
				}
			}
			value = getValue("IN1");
			if (value != null) {
				int c = typeConverter.toNumber(value).intValue();
				if (cycle != c) { // new
					cycle = c;
					stopTimer();
				}
			}
			startTimer();
		}

		return true;
	}
}
