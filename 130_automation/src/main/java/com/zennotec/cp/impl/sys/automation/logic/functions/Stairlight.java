package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.logic.FunctionImpl;
import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import org.osgi.framework.ServiceReference;

/**
 * Stairlight function
 */
public class Stairlight extends FunctionImpl implements TimerListener {

	/**
	 * Working time in seconds. It is overwritten from IN1 on each start, and the value is kept
	 * when IN1 is absent.
	 */
	private int delay = 1; // working time in s (additional parameter IN_1)
	private int flashCount = 1; // number of flashes in warning state (additional parameter IN_2)
	private int flashCountParam = 1; // requested number of flashes, kept when IN_2 is absent
	private boolean restartTimer; // restart timer on every input change
	private boolean isStarted; // is function started, i.e. is timer enabled
	private long flashDelay = 500; // flash interval in ms
	private int eventCount;

	public Stairlight(LogicSchemeImpl logicScheme, ConfigNode funCN) {
		super(logicScheme, funCN);

		// When RESTART_TIMER is absent, a new rising edge during a running cycle restarts the
		// timer.
		Object val = funCN.getProperty("RESTART_TIMER");
		if (val == null)
			restartTimer = true;
		else
			restartTimer = typeConverter.toBoolean(val);
	}

	protected void init() {
		Object val = getProperties().get("RESTART_TIMER");
		// Writes the effective default back so the properties show the flag the function uses.
		if (val == null) {
			getProperties().put("RESTART_TIMER",
					((restartTimer) ? (Boolean.TRUE) : (Boolean.FALSE)));
		}
	}

	protected void release() {
		stopTimer(); // stop timer
		super.release();
	}

	public String getType() {
		return "LOG-STAIR-1_0";
	}

	/**
	 * Only a rising edge on IN0 (true and changed) starts or restarts the cycle. A falling edge
	 * has no effect.
	 */
	public boolean evaluate() {
		if (logicScheme == null)
			return false; // not evaluated (not configured)

		// check for input change
		boolean in0 = getBoolean("IN0");
		if (in0 && isChange("IN0")) {
			if (isStarted) {
				if (restartTimer) {
					stopTimer();
					startTimer();
				}
			} else
				startTimer();
		}

		super.evaluate();
		return true; // function has been successfully evaluated
	}

	/**
	 * Event 0 ends the steady on phase and starts flashing. Event 1 ends a cycle that has no
	 * flashing. Any other event is a flash tick.
	 */
	public void timer(int event) {

		if (event == 0) { // timer is outdated

			if (flashCount > 0) {
				// Two ticks per flash. For example, flashCount 2 gives eventCount 4, so OUT3 goes
				// false, true, false, true, false, and the timer stops at 0.
				eventCount = 2 * flashCount;
				startFlashingTimer();
			} else
				stopTimer(); // stops the main timer

			// if the output pin isn't the trigger pin count is 0
			flash(eventCount);
		} else if (event == 1) { // on time expired without flashing
			stopTimer(); // stops the main timer
			flash(0);
		} else { // flash timer tick
			eventCount--;
			flash(eventCount);

			if (eventCount == 0)
				stopTimer(); // stops the main timer
		}
	}

	/**
	 * Odd counts drive OUT3 true and even counts drive it false, so the last tick at 0 leaves the
	 * light off.
	 */
	private void flash(int eventCount) {
		Object value = (eventCount % 2 == 0) ? Boolean.FALSE : Boolean.TRUE;

		logicScheme.addValue(id + "." + "OUT3", value, getLevel() + 1);
	}

	// starts timer (if not started yet)
	private void startTimer() {
		// IN1 and IN2 are read only here. Changing them while the cycle runs has no effect until
		// the next start.
		if (!isStarted) {
			// check for additional parameters (IN_1, IN_2)
			Object argObj = getValue("IN1"); // working time
												// in s
			if (argObj != null)
				delay = typeConverter.toNumber(argObj).intValue();

			argObj = getValue("IN2"); // Number of flashes
			if (argObj != null)
				flashCountParam = typeConverter.toNumber(argObj).intValue();
			flashCount = flashCountParam;

			// A negative parameter raises OUT4 and leaves isStarted false, so the next rising edge
			// tries again.
			if (flashCount < 0 || delay < 0) {
				setOutputAlways("OUT4", Boolean.TRUE); // warning
				return; // incorrect param = no 0n timer
			}

			Timer timerService = getTimerService();
			if (timerService != null) {
				// Example: flashCount 3 and delay 10 give 3000 ms of flashing and 10000 ms on
				// time, so event 0 fires after 7000 ms.
				long flashingTime = flashCount * 2 * flashDelay;
				long onTime = delay * 1000;

				// Drops flashes until flashing fits strictly inside the on time. For example,
				// delay 1 with one flash drops to zero flashes.
				if (flashingTime >= onTime) {
					// The time needed for the flashing is greater than the fadeOut
					// Adjust the flash count to be smaller
					while (flashingTime >= onTime) {
						flashCount--;
						flashingTime = flashCount * 2 * flashDelay;
					}
				}
				long timerDelayOn = onTime - flashingTime;

				if (timerDelayOn > 0) {
					// Start a timer for the on time (event 0)
					timerService.addNotifyListener(this, 5, 0,
							timerDelayOn, 0);
				} else {
					// Just enough time for the turning off
					long timerDelayOff = onTime - flashDelay;

					if (timerDelayOff <= 0) {
						setOutputAlways("OUT4", Boolean.FALSE); // warning
						return; // incorrect delay
					}
					// Start a timer for turning off (event 1)
					timerService.addNotifyListener(this, 5, 0,
							timerDelayOff, 1);
				}
			}
			setOutputAlways("OUT3", Boolean.TRUE); // keep on

			isStarted = true;
		}
	}

	// stops timer (if started)
	private void stopTimer() {
		if (isStarted) {
			Timer timerService = getTimerService();
			// Without a timer service, isStarted stays true and the scheduled events stay
			// registered.
			if (timerService != null) {
				// remove on time, turning off and flash timer events
				timerService.removeListener(this, 0);
				timerService.removeListener(this, 1);
				timerService.removeListener(this, 2);
				isStarted = false;
				inited = false;
			}
		}
	}

	private void startFlashingTimer() {
		Timer timerService = getTimerService();
		if (timerService != null) {
			// set flash timer (event 2)
			timerService.addNotifyListener(this, 5, 1, flashDelay,
					2);
		}

	}

	/**
	 * @return the Timer service object
	 */
	private Timer getTimerService() {
		ServiceReference sR = getBundleContext()
				.getServiceReference(Timer.class.getName());

		if (sR != null) {
			return (Timer) getBundleContext().getService(sR);
		}
		return null;
	}

}
