package com.zennotec.cp.app.rtc.impl;

import com.zennotec.cp.app.appmodel.ApplicationWrapperCF;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.SystemSettingsProvider;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Hashtable;

public class RTCControl extends ApplicationWrapperCF implements
		RTCActionListener, SystemSettingsProvider {

	private String titleOriginal;

	public byte temp_dsp_sen;
	public byte heat_cntrl_type;
	public double heat_pwm_prange;
	public double heat_cont_prange;
	public double heat_fan_prange;

	public byte cool_cntrl_type;
	public double cool_pwm_prange;
	public double cool_cont_prange;
	public double cool_fan_prange;


	public int real_heat_cool = -1;
	public int status_heat_cool;

	public double Poutput = 0;
	public double Ioutput = 0;
	public int currentMode;
	// Float.MIN_VALUE marks a value that is not known yet
	public double actualTemperature = Float.MIN_VALUE;
	public double actualSetpoint = Float.MIN_VALUE;

	private Activator activator;

	private boolean disableController = false;

	private Hashtable lastValues = new Hashtable(6);

	public byte calculateOutput() {
		// In modes 4 and 7 no output is made until a setpoint has been received.
		if ((currentMode == 4
				|| currentMode == 7)
				&& (actualSetpoint == Float.MIN_VALUE))
			return 0;

		// If the control type is not 2, 3 or 4 the range stays -1, which flips the sign of
		// Poutput.
		double range = -1;
		if (real_heat_cool == 1) {
			switch (heat_cntrl_type) {
			case 2:
				range = heat_pwm_prange;
				break;

			case 3:
				range = heat_cont_prange;
				break;

			case 4:
				range = heat_fan_prange;
				break;
			}
		} else {
			switch (cool_cntrl_type) {
			case 2:
				range = cool_pwm_prange;
				break;

			case 3:
				range = cool_cont_prange;
				break;

			case 4:
				range = cool_fan_prange;
				break;
			}
		}

		// Proportional part in percent: with a range of 2, temperature 21 and setpoint 22, 100 / 2
		// * (21 - 22) = -50, turned to +50 when heating so that heat rises as it gets colder.
		Poutput = 100 / range
				* (actualTemperature - actualSetpoint);
		if (real_heat_cool == 1)
			Poutput = Poutput * -1;

		return calculateIandO();
	}

	private byte calculateIandO() {
		int newOutput = (int) Math.round(Ioutput + Poutput);

		if (newOutput > 100)
			newOutput = 100;
		if (newOutput < 0)
			newOutput = 0;

		return (byte) newOutput;
	}

	public void setHCStatus(int oldStatus, int newStatus) {
		if (AlgLogger.isDebugOn())
			algdebug("**** old st " + oldStatus + " new st " + newStatus);
		status_heat_cool = newStatus;
		// For display source 2 the shown temperature is reset to the unknown marker whenever
		// heat/cool status changes.
		if(temp_dsp_sen == 2)
			setTemperatureDisplay(Float.MIN_VALUE);
	}

	private boolean statusBar = false;

	public boolean isShownInStatusbar() {
		return statusBar;
	}

	/**
	 * Returns the last value sent to dpId through sendRequest or sendIfDifferent, or defaultValue
	 * if none was sent.
	 */
	public Object getValueAt(int dpId, Object defaultValue) {
		Object res = lastValues.get(new Integer(dpId));
		return res == null ? defaultValue : res;
	}

    /**
     * Unlike sendRequest, this does not update lastValues.
     */
    public void setRequest(int dpId, Object value) {
    		if (disableController) {
    			if (AlgLogger.isDebugOn())
    				algdebug("Sending ("+value+") to DP"+dpId+" blocked. Controller disabled by DP15.");
    			return;
    		}

    		if (AlgLogger.isDebugOn())
				algdebug("DP"+dpId+" ---> "+value);

			super.setRequest(dpId, value);
    }

	public void sendRequest(int dpId, Object value) {
		if (disableController) {
			if (AlgLogger.isDebugOn())
				algdebug("Sending ("+value+") to DP"+dpId+" blocked. Controller disabled by DP15.");
			return;
		}

		if (AlgLogger.isDebugOn())
			algdebug("DP"+dpId+" ---> "+value);

		// The value is cached only after it was passed on, so getValueAt and sendIfDifferent see
		// only values actually sent.
		super.sendRequest(dpId, value);

		lastValues.put(new Integer(dpId), value);
	}

	/**
	 * Sends only when value differs from the last one sent for that DP; value must not be null.
	 * Returns true only when a send happened.
	 */
	public boolean sendIfDifferent(int dpId, Object value) {
		Object old = lastValues.get(new Integer(dpId));
		// A blocked send leaves lastValues unchanged, so the same value is tried again on the next
		// call.
		if (!value.equals(old)) {
			if (disableController) {
				if (AlgLogger.isDebugOn())
					algdebug("Sending ("+value+") to DP"+dpId+" blocked. Controller disabled by DP15.");
				return false;
			}

			if (AlgLogger.isDebugOn())
				algdebug("DP"+dpId+" ---> "+value);

			super.sendRequest(dpId, value);

			lastValues.put(new Integer(dpId), value);

			return true;
        } else {
			return false;

		}
	}

	class PWMOutput implements TimerListener {
		final int ZERO_CYCLE_EVENT = 0;
		final int ZERO_VALUE_EVENT = 1;
		final int END_CYCLE_EVENT = 2;

		int state = -1;
		int dp;

		boolean isZeroCycle = false;

		byte cTime;
		byte output;

		Timer tim = activator.timer();

		boolean zero = false;

		long startTime;

		/**
		 * The output goes to DP8 when heating, else to the cooling DP; zeroValue is the boolean
		 * sent for the '0' state, its negation for the '1' state.
		 */
		public PWMOutput(byte cycleTime, boolean isHeat, boolean zeroValue) {
			cTime = cycleTime;
			if (isHeat)
				dp = 8;
			else
				dp = getCoolingDP();
			zero = zeroValue;
			if (Logger.isOn())
				Logger.debug("----------- PWMOutput inited.", id);
		}

		public synchronized void setNewValue(byte value) {
			if (Logger.isOn())
				Logger.debug(
						"----------- PWM Receiving new value: " + value
								+ " @ running time: " + getRunningTime()
								+ "", id);

			output = value;

			// During a full zero cycle new values are only stored; initNewCycle picks up output
			// once the cycle ends.
			if (isZeroCycle) {
				if (Logger.isOn())
						Logger.debug("----------- PWM in full zero cycle, ignore.", id);
				return;
			}

			// Within the '0' period a new value is only stored in output and takes effect when the
			// next cycle starts.
			if (state == END_CYCLE_EVENT) {
				if (Logger.isOn())
					Logger.debug("----------- PWM in '0' period, ignore.", id);
				return;
			}

			if (state == -1) {
				if (Logger.isOn())
					Logger.debug("----------- PWM not running. Initting new cycle.", id);
				initNewCycle();
			} else {
				// A positive remainder means the '1' period must run longer, so the timer is
				// re-armed for only the missing part; zero or less means the new duty is already
				// used up and the '0' period starts at once.
				long remTime = getNewRemainingTime(value);
				if (remTime > 0) {
					if (Logger.isOn())
						Logger.debug("----------- PWM: Period '1'. Adjusting remaining time with +" + remTime, id);
					stop(false);
					if (tim != null)
						tim.addNotifyListener(
							this, 5, 0, remTime, 1);
				} else {
					if (Logger.isOn())
						Logger.debug("----------- PWM: New duration is lower. Going to '0' period.", id);
					stop(false);
					timer(ZERO_VALUE_EVENT);
				}
			}
		}

		private long getNewRemainingTime(byte newValue) {
			// Up-time in ms is value percent of the cycle given in minutes: value 25 with cTime 10
			// gives 25 * 10 * 60000 / 100 = 150000 ms, and the result is that minus the time
			// already run in this cycle.
			long newUpTime = (long) (newValue * cTime * 60000 / 100.0);

			return newUpTime - getRunningTime();
		}

		/**
		 * A lower setpoint forces one whole cycle with the output at the off value; any other
		 * change drops the timers and lets the next setNewValue start a fresh cycle.
		 */
		public synchronized void setPointChanged(boolean isLower) {
			if (Logger.isOn())
				Logger.debug("----------- PWM: Setpoing change. is Lower: "
						+ isLower, id);

			if (isLower) {
				// Without a timer the zero cycle is not started, so isZeroCycle stays false and
				// values are not blocked.
				if (tim != null) {
					if (Logger.isOn())
						Logger.debug("----------- PWM: Starting full zero cycle. ", id);
					stop(false);
					isZeroCycle = true;
					startTime = Time.getTick();
					sendRequest(dp, new Boolean(zero));
					tim.addNotifyListener(this,
							5,
							0,
							cTime * 60000, 0);
				}
			} else {
				if (Logger.isOn())
					Logger.debug("----------- PWM: Resetting cycle from beginnig. ", id);
				stop(false);
				state = -1;
				isZeroCycle = false;
			}
		}

		public synchronized void stop() {
			stop(true);
		}

		private void stop(boolean isFinal) {
			if (tim != null) {
				tim.removeListener(this, ZERO_CYCLE_EVENT);
				tim.removeListener(this, ZERO_VALUE_EVENT);
				tim.removeListener(this, END_CYCLE_EVENT);
			}
			if (isFinal)
				if (Logger.isOn())
					Logger.debug("----------- PWM: Stopped.", id);
		}

		private void initNewCycle() {
			startTime = Time.getTick();
			state = ZERO_VALUE_EVENT;
			// Length of the '1' period in ms, the same percent of cTime minutes as in
			// getNewRemainingTime; an output of 0 skips straight to the '0' period.
			long zerTime = (long) (output * cTime * 60000 / 100.0);
			if (Logger.isOn())
				Logger.debug("----------- PWM new cycle started. '1' period time is: " + zerTime, id);

			// Any pending timer is dropped first so only one event of this listener can fire per
			// phase.
			stop(false);

			if (zerTime > 0) {
				sendRequest(dp, new Boolean(!zero));

				if (tim != null)
					tim.addNotifyListener(
						this, 5, 0, zerTime, 1);
			} else {
				timer(ZERO_VALUE_EVENT);
			}
		}

		private long getRunningTime() {
			return Time.getTick() - startTime;
		}

		public synchronized void timer(int event) {
			switch (event) {
			case ZERO_CYCLE_EVENT:
			case END_CYCLE_EVENT: {
				if (Logger.isOn())
					Logger.debug("----------- PWM Cycle ended. Initting new cycle.", id);
				isZeroCycle = false;
				initNewCycle();
				break;
			}
			case ZERO_VALUE_EVENT: {
				// Whatever is left of cTime minutes after the '1' period becomes the '0' period;
				// at 100 percent nothing is left and a new cycle starts at once.
				long remTime = cTime * 60000 - getRunningTime();
				stop(false);
				if (remTime > 0) {
					if (Logger.isOn())
						Logger.debug("----------- PWM Going to '0' period for: " + remTime, id);
					sendRequest(dp, new Boolean(zero));
					state = END_CYCLE_EVENT;

					if (tim != null)
						tim.addNotifyListener(
							this, 5, 0, remTime, END_CYCLE_EVENT);
				} else {
					initNewCycle();
				}
				break;
			}
			}
		}

	}

	class CycleOutput implements TimerListener {
		int dp;

		Object[] out;
		Object[] lastOut;

		/**
		 * Additional stages use DP28 for heating and DP29 for cooling, the main stage DP8 or the
		 * cooling DP.
		 */
		public void setHeating(boolean isHeating, boolean isAdditional) {
			if (isAdditional)
				dp = isHeating ? 28
						: 29;
			else
				dp = isHeating ? 8
						: getCoolingDP();
		}

		public void setData(Object[] out) {
			this.out = out;
		}

		/**
		 * A two-element array also sends its second value to DP33.
		 */
		public void send() {
			sendRequest(dp, out[0]);
			if (out.length == 2)
				sendRequest(33, out[1]);

			lastOut = out;
		}

		public synchronized void timer(int event) {
			send();
		}
	}

	public String getTitle() {
		return titleOriginal;
	}

	public String getCategoryName() {
		return getTitle();
	}

	/**
	 * Builds the settings shown on the system page: keys, defaults, ranges, steps and on-screen
	 * positions.
	 */
	public SystemProperty[] getProperties() {
		SystemProperty sp0 = new SystemProperty(new Integer(60));
		sp0
				.setDisplayName(((KApplication) this)
						.getLocalizedProperty("PARTY_TIME.DISPLAY_NAME"));
		sp0.setEditorType(8);
		sp0.setJavaType(2);
		sp0.setConfigKey("PARTY_TIME");
		sp0.setMin(new Integer(0));
		// Party time runs from 0 to 720 in steps of 10, default 60.
		sp0.setMax(new Integer(720));
		sp0.setStep(new Integer(10));
		sp0.setLocation(199,
				162);

		SystemProperty sp1 = new SystemProperty(
				new Byte((byte) 1));
		sp1
				.setDisplayName(((KApplication) this)
						.getLocalizedProperty("TEMP_UNIT.DISPLAY_NAME"));
		sp1.setEditorType(4);
		sp1.setJavaType(1);
		sp1.setConfigKey("TEMP_UNIT");
		sp1.setSelectionNames(new String[] { "\u00b0C",
				"\u00b0F" });
		sp1
				.setSelectionValues(new Object[] {
						new Byte((byte) 1),
						new Byte((byte) 2) });
		sp1.setLocation(0,
				81);

		SystemProperty sp2 = new SystemProperty(new Byte(
				(byte) 1));
		sp2
				.setDisplayName(((KApplication) this)
						.getLocalizedProperty("MODE_RESET.DISPLAY_NAME"));
		sp2.setEditorType(4);
		sp2.setJavaType(1);
		sp2.setConfigKey("MODE_RESET");
		sp2
				.setSelectionNames(new String[] {
						((KApplication) this)
								.getLocalizedProperty("MODE_RESET.STANDBY"),
						((KApplication) this)
								.getLocalizedProperty("MODE_RESET.COMFORT"),
						((KApplication) this)
								.getLocalizedProperty("MODE_RESET.NIGHT"),
						((KApplication) this)
								.getLocalizedProperty("MODE_RESET.PROTECTION") });
		sp2
				.setSelectionValues(new Object[] {
						new Byte((byte) 1),
						new Byte((byte) 2),
						new Byte((byte) 3),
						new Byte((byte) 4) });
		sp2.setLocation(0,
				0);

		SystemProperty sp3 = new SystemProperty(Boolean.FALSE);
		sp3
				.setDisplayName(((KApplication) this)
						.getLocalizedProperty("SHADE.DISPLAY_NAME"));
		sp3.setEditorType(0);
		sp3.setJavaType(0);
		sp3.setConfigKey("SHADE");
		sp3.setLocation(0,
				243);

		SystemProperty sp4 = new SystemProperty(new Byte((byte) 26));
		sp4
				.setDisplayName(((KApplication) this)
						.getLocalizedProperty("SHADE_VALUE.DISPLAY_NAME"));
		sp4.setEditorType(8);
		sp4.setJavaType(1);
		sp4.setConfigKey("SHADE_VALUE");
		sp4.setMin(new Byte((byte) 1));
		// Shade value ranges 1 to 45, default 26.
		sp4.setMax(new Byte((byte) 45));
		sp4.setStep(new Byte((byte) 1));
		sp4.setLocation(0,
				162);

		SystemProperty sp5 = new SystemProperty(new Byte((byte) 0));
		sp5
				.setDisplayName(((KApplication) this)
						.getLocalizedProperty("MSM_OFFSET.DISPLAY_NAME"));
		sp5.setEditorType(8);
		sp5.setJavaType(1);
		sp5.setConfigKey("MSM_OFFSET");
		// Both offsets span the full signed byte range, default 0.
		sp5.setMin(new Byte((byte) -128));
		sp5.setMax(new Byte((byte) 127));
		sp5.setStep(new Byte((byte) 1));
		sp5.setLocation(199,
				0);

		SystemProperty sp6 = new SystemProperty(new Byte((byte) 0));
		sp6
				.setDisplayName(((KApplication) this)
						.getLocalizedProperty("EXT_OFFSET.DISPLAY_NAME"));
		sp6.setEditorType(8);
		sp6.setJavaType(1);
		sp6.setConfigKey("EXT_OFFSET");
		sp6.setMin(new Byte((byte) -128));
		sp6.setMax(new Byte((byte) 127));
		sp6.setStep(new Byte((byte) 1));
		sp6.setLocation(199,
				81);

		SystemProperty[] props = new SystemProperty[] { sp0, sp1, sp2, sp3,
				sp4, sp5, sp6 };

		return props;
	}

	public DefaultCPConfigurable getCPConfigurable() {
		return this;
	}


}
