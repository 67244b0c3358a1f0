package com.zennotec.cp.app.rtc.impl;

import com.zennotec.cp.app.appmodel.ApplicationWrapperCF;
import com.zennotec.cp.app.appmodel.SystemSettingsProvider;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

public class RTCControl extends ApplicationWrapperCF implements RTCActionListener, SystemSettingsProvider {

	// setpoint correction by outside temperature
	public boolean setp_crt;

	// setpoint settings
	public byte ext_offset;

	public byte ext_temp_min;

	public boolean send_setp;

	// heating settings
	public boolean heat_cntrl;

	public byte heat_cntrl_type;

	public byte heat_2step_cycl;

	public byte heat_2step_mode;

	public byte heat_pwm_cycl;

	public byte heat_pwm_min;

	public byte heat_pwm_max;

	public byte heat_pwm_mode;

	public byte heat_cont_min;

	public byte heat_cont_max;

	public byte heat_cont_send;

	public byte heat_cont_cycl;

	public byte heat_cont_mode;

	public byte heat_fan_min;

	public byte heat_fan_max;

	public byte heat_fan_send;

	public byte heat_fan_cycl;

	public byte heat_fan_mode;

	public byte heat_fan_stages;

	public byte heat_fan_thres1;

	public byte heat_fan_thres2;

	public byte heat_fan_thres3;

	public byte heat_fan_thres4;

	public byte heat_fan_thres5;

	public byte add_heat_cycl;

	public byte add_heat_type;

	public byte add_heat_mode;

	// cooling settings
	public boolean cool_cntrl;

	public byte cool_cntrl_type;

	public byte cool_2step_cycl;

	public byte cool_2step_mode;

	public byte cool_pwm_cycl;

	public byte cool_pwm_min;

	public byte cool_pwm_max;

	public byte cool_pwm_mode;

	public byte cool_cont_min;

	public byte cool_cont_max;

	public byte cool_cont_send;

	public byte cool_cont_cycl;

	public byte cool_cont_mode;

	public byte cool_fan_min;

	public byte cool_fan_max;

	public byte cool_fan_send;

	public byte cool_fan_cycl;

	public byte cool_fan_mode;

	public byte cool_fan_stages;

	public byte cool_fan_thres1;

	public byte cool_fan_thres2;

	public byte cool_fan_thres3;

	public byte cool_fan_thres4;

	public byte cool_fan_thres5;

	public boolean dewpoint = false;

	public boolean condense = false;

	public byte add_cool_cycl;

	public byte add_cool_type;

	public byte add_cool_mode;

	// while set, msm_ext_bhvr is sent instead of the computed output
	private boolean etAlarm = false;

	SetpTimer setpTimer = null;

	CycleOutput heatOutputTimer = null;
	CycleOutput coolOutputTimer = null;
	CycleOutput addHeatOutputTimer = null;
	CycleOutput addCoolOutputTimer = null;
	PWMOutput pwmTimer = null;

	// cycling outputs
	class CycleOutput implements TimerListener {

		int dp;
		Object[] out;
		Object[] lastOut;

		public void setHeating(boolean heating, boolean addHeat) {
			if (addHeat) {
				// additional heating / cooling outputs
				dp = heating ? 28 : 29;
			} else {
				dp = heating ? 8 : getCoolingDP();
			}
		}

		public void setData(Object[] data) {
			this.out = data;
		}

		public void send() {

			sendRequest(dp, out[0]);

			// A two-element payload carries the fan stage, which is sent to data point 33 after
			// the main value.
			if (out.length == 2) {
				// fan stage
				sendRequest(33, out[1]);
			}

			// Records what was sent so sendCyclicOutput can detect an unchanged value.
			lastOut = out;
		}

		public synchronized void timer(int event) {
			send();
		}
	}

	public int real_heat_cool = -1;
	public int currentMode;

	public double scomf_cool;
	public double scomf_heat;

	public double sstandby_cool;
	public double sstandby_heat;

	public double snight_cool;
	public double snight_heat;

	public double sfrost_heat;
	public double sheat_cool;

	public byte msm_ext_bhvr = -1;

	public byte lastHeatOutput = -1;
	public byte lastCoolOutput = -1;

	public boolean initOutsideTemperature = false;
	public double outsideTemperature;

	public RTCFullScreenView screenView;

	private StateHistory stateHistory;
	private Activator activator;

	private byte fanStageMode;

	/**
	 * Returns whether the active direction is enabled and actually demanding output; an alarm
	 * changes what is sent but not this result.
	 */
	private boolean sendOutput(byte output) {
		// Any value other than 1 in real_heat_cool, including the initial -1, is handled as
		// cooling.
		if (real_heat_cool == 1) {
			if (etAlarm) {
				sendHeatOutput(msm_ext_bhvr);
			} else {
				sendHeatOutput(output);
			}
			return heat_cntrl && output != 0;
		} else {
			if (etAlarm) {
				sendCoolOutput(msm_ext_bhvr);
			} else {
				sendCoolOutput(output);
			}
			return cool_cntrl && output != 0;
		}
	}

	private boolean sendOutput(boolean output) {
		if (real_heat_cool == 1) {
			if (etAlarm) {
				sendHeatOutput(msm_ext_bhvr);
			} else {
				sendHeatOutput(output);
			}
			return heat_cntrl && output;
		} else {
			if (etAlarm) {
				sendCoolOutput(msm_ext_bhvr);
			} else {
				sendCoolOutput(output);
			}
			return cool_cntrl && output;
		}
	}

	private synchronized void sendHeatOutput(byte output) {
		if (!heat_cntrl) {
			return;
		}

		if (Logger.isOn()) {
			Logger.debug("SENDING HEAT VALUE: " + output, id);
		}

		switch (heat_cntrl_type) {
		case 1:
			removeFanStates();
			updateStates(false);
			sendPWMOutput(output, true, (byte) 15, false);
			break;
		case 2:
			removeFanStates();
			updateStates(false);
			
			// During an alarm, msm_ext_bhvr passes through without clamping or inversion.
			if (!etAlarm) {
				// Values below the PWM minimum snap to off and values above the maximum snap to
				// full; in-range values pass unchanged.
				if (output < heat_pwm_min) {
					output = 0;
				} else if (output > heat_pwm_max) {
					output = 100;
				}
			}

			sendPWMOutput(output, true, heat_pwm_cycl, heat_pwm_mode == 2 && !etAlarm);

			break;
		case 3:
			removeFanStates();
			updateStates(false);

			if (!etAlarm) {
				boolean isZeroVal = false;
				if (output < heat_cont_min) {
					output = heat_cont_min;
				} else if (output > heat_cont_max) {
					output = heat_cont_max;
				}

				// The minimum check runs before inversion, because after inverting with mode 2 the
				// minimum becomes 100 - min.
				isZeroVal = output == heat_cont_min;

				if (heat_cont_mode == 2) {
					// Mode 2 inverts the output, so 30 percent is sent as 70; the byte cast is
					// safe because the clamp keeps the value within 0..100 for sane limits.
					output = (byte) (100 - output);
				}

				// Suppress sends that move less than heat_cont_send from the last sent value; the
				// minimum is always sent so the output can reach its off level, e.g. last 40, send
				// 5, new 43 is skipped.
				if (lastHeatOutput != -1 && !isZeroVal && (output < lastHeatOutput + heat_cont_send && output > lastHeatOutput - heat_cont_send)) {
					return;
				}
			}

			lastHeatOutput = output;
			sendCyclicOutput(new Object[] { new Byte(output) }, true, heat_cont_cycl);
			break;
		case 4:
			byte origOutput = output;
			if (!etAlarm) {
				if (output < heat_fan_min) {
					output = heat_fan_min;
				} else if (output > heat_fan_max) {
					output = heat_fan_max;
				}

				// The fan stage is computed from the clamped but not inverted value, so thresholds
				// keep the same meaning in both modes.
				origOutput = output;

				if (heat_fan_mode == 2) {
					output = (byte) (100 - output);
				}

				// Inside the deadband only the fan stage is refreshed, so stage changes still show
				// even though no new value is sent.
				if (lastHeatOutput != -1 && origOutput != heat_fan_min && (output < lastHeatOutput + heat_fan_send && output > lastHeatOutput - heat_fan_send)) {
					updateHeatFan(origOutput);
					return;
				}
			}

			lastHeatOutput = output;

			byte stage = updateHeatFan(origOutput);
			sendCyclicOutput(new Object[] { new Byte(output), new Byte(stage) }, true, heat_fan_cycl);

			break;
		}
	}

	private byte updateHeatFan(byte output) {
		byte stage = 0;
		if (output < heat_fan_thres1) {
			stage = 0;
		} else if (heat_fan_stages == 1 || (heat_fan_stages >= 2 && output < heat_fan_thres2)) {
			stage = 1;
		} else if (heat_fan_stages == 2 || (heat_fan_stages >= 3 && output < heat_fan_thres3)) {
			stage = 2;
		} else if (heat_fan_stages == 3 || (heat_fan_stages >= 4 && output < heat_fan_thres4)) {
			stage = 3;
		} else if (heat_fan_stages == 4 || (heat_fan_stages >= 5 && output < heat_fan_thres5)) {
			stage = 4;
		} else {
			stage = 5;
		}

		// State 10 accompanies any active fan stage, and stage 0 clears all fan states.
		if (stage > 0) {
			stateHistory.addState(getFanState(stage));
			stateHistory.addState(10);
		} else {
			removeFanStates();
		}
		updateStates(false);

		fanStageMode = stage;

		if (screenView != null) {
			screenView.setFanLevel(fanStageMode);
		}

		return stage;
	}

	private void removeFanStates() {
		stateHistory.removeState(13);
		stateHistory.removeState(14);
		stateHistory.removeState(15);
		stateHistory.removeState(16);
		stateHistory.removeState(17);
		stateHistory.removeState(11);
		stateHistory.removeState(10);
		stateHistory.removeState(12);
	}

	private synchronized void sendCoolOutput(byte output) {
		if (!cool_cntrl) {
			return;
		}

		if (Logger.isOn()) {
			Logger.debug("-----------SENDING COOL VALUE: " + output, id);
		}

		switch (cool_cntrl_type) {
		case 1:
			removeFanStates();
			updateStates(false);
			
			sendPWMOutput(output, false, (byte) 15, false);
			break;
		case 2:
			removeFanStates();
			updateStates(false);

			if (!etAlarm) {
				if (output < cool_pwm_min) {
					output = 0;
				} else if (output > cool_pwm_max) {
					output = 100;
				}
			}

			sendPWMOutput(output, false, cool_pwm_cycl, cool_pwm_mode == 2 && !etAlarm);

			break;
		case 3:
			removeFanStates();
			updateStates(false);

			if (!etAlarm) {

				boolean isZeroVal = false;

				if (output < cool_cont_min) {
					output = cool_cont_min;
				} else if (output > cool_cont_max) {
					output = cool_cont_max;
				}

				isZeroVal = output == cool_cont_min;

				if (cool_cont_mode == 2) {
					output = (byte) (100 - output);
				}

				if (lastCoolOutput != -1 && !isZeroVal && (output < lastCoolOutput + cool_cont_send && output > lastCoolOutput - cool_cont_send)) {
					return;
				}
			}

			// Checked after the deadband test, so lastCoolOutput is not updated while dewpoint or
			// condensation blocks cooling.
			if (!canCool()) {
				return;
			}

			lastCoolOutput = output;
			sendCyclicOutput(new Object[] { new Byte(output) }, false, cool_cont_cycl);
			break;
		case 4:
			byte origOutput = output;

			if (!etAlarm) {
				if (output < cool_fan_min) {
					output = cool_fan_min;
				} else if (output > cool_fan_max) {
					output = cool_fan_max;
				}

				origOutput = output;

				if (cool_fan_mode == 2) {
					output = (byte) (100 - output);
				}

				if (lastCoolOutput != -1 && origOutput != cool_fan_min && (output < lastCoolOutput + cool_fan_send && output > lastCoolOutput - cool_fan_send)) {
					updateCoolFan(origOutput);
					return;
				}
			}

			if (!canCool()) {
				return;
			}

			lastCoolOutput = output;
			byte stage = updateCoolFan(origOutput);
			sendCyclicOutput(new Object[] { new Byte(output), new Byte(stage) }, false, cool_fan_cycl);

			break;
		}
	}

	private byte updateCoolFan(byte output) {
		byte stage = 0;
		if (output < cool_fan_thres1) {
			stage = 0;
		} else if (cool_fan_stages == 1 || (cool_fan_stages >= 2 && output < cool_fan_thres2)) {
			stage = 1;
		} else if (cool_fan_stages == 2 || (cool_fan_stages >= 3 && output < cool_fan_thres3)) {
			stage = 2;
		} else if (cool_fan_stages == 3 || (cool_fan_stages >= 4 && output < cool_fan_thres4)) {
			stage = 3;
		} else if (cool_fan_stages == 4 || (cool_fan_stages >= 5 && output < cool_fan_thres5)) {
			stage = 4;
		} else {
			stage = 5;
		}

		if (stage > 0) {
			stateHistory.addState(getFanState(stage));
			stateHistory.addState(10);
		} else {
			removeFanStates();
		}
		updateStates(false);

		fanStageMode = stage;

		if (screenView != null) {
			screenView.setFanLevel(fanStageMode);
		}

		return stage;
	}

	private synchronized void sendHeatOutput(boolean output) {
		if (!heat_cntrl) {
			return;
		}

		if (Logger.isOn()) {
			Logger.debug("-----------SENDING HEAT VALUE: " + output, id);
		}

		removeFanStates();
		updateStates(false);

		if (heat_2step_mode == 2) {
			output = !output;
		}

		sendCyclicOutput(new Object[] { new Boolean(output) }, true, heat_2step_cycl);
	}

	private synchronized void sendCoolOutput(boolean output) {
		if (!cool_cntrl) {
			return;
		}

		removeFanStates();
		updateStates(false);

		if (Logger.isOn()) {
			Logger.debug("-----------SENDING COOL VALUE: " + output, id);
		}

		if (cool_2step_mode == 2) {
			output = !output;
		}

		sendCyclicOutput(new Object[] { new Boolean(output) }, false, cool_2step_cycl);
	}

	private void sendCyclicOutput(Object[] out, boolean isHeat, byte cycle) {
		if (!isHeat && !canCool()) {
			if (Logger.isOn()) {
				Logger.debug("DEW or COND active, sending nothing.", id);
			}
			return;
		}

		CycleOutput timer = null;

		if (isHeat) {
			if (heatOutputTimer == null) {
				heatOutputTimer = new CycleOutput();
			}
			timer = heatOutputTimer;
		} else {
			if (coolOutputTimer == null) {
				coolOutputTimer = new CycleOutput();
			}
			timer = coolOutputTimer;
		}

		if (Logger.isOn()) {
			Logger.debug("Computed output is: " + out[0], id);
		}

		Timer tim = activator.timer();

		boolean reset = false;

		Object[] last = timer.lastOut;

		// The output is sent, and the cycle timer restarted, only when the first value differs
		// from the last one sent; repeated equal values neither resend nor reset the repeat
		// period.
		if (last == null) {
			reset = true;
		} else if (last != null) {
			if (!last[0].equals(out[0])) {
				reset = true;
			}
		}

		if (reset) {
			synchronized (timer) {
				timer.setHeating(isHeat, false);
				timer.setData(out);
				timer.send();

				if (tim != null) {
					// The old listener is removed before being re-added so that a single periodic
					// send stays registered per output.
					tim.removeListener(timer, 0);
					if (cycle != 0) {
						// cycle is in minutes, so 5 repeats the last value every 300000 ms; a
						// cycle of 0 means the value is sent once with no repetition.
						tim.addNotifyListener(timer, 5, 1, cycle * 60000, 0);
					}
				}
			}
		}
	}

	private void sendPWMOutput(byte output, boolean isHeat, byte cyclePeriod, boolean zeroValue) {
		if (!isHeat && !canCool()) {
			if (Logger.isOn()) {
				Logger.debug("DEW or COND active, sending nothing.", id);
			}
			return;
		}

		// The PWM output is built once with the first period, direction and zero flag, and later
		// calls only pass new values, so changes to those settings after creation do not reach it.
		if (pwmTimer == null) {
			pwmTimer = new PWMOutput(cyclePeriod, isHeat, zeroValue);
		}
	
		pwmTimer.setNewValue(output);
	}

	private void sendAdditional(boolean output) {
		sendAdditional(output, real_heat_cool == 1);
	}

	private void sendAdditional(boolean output, boolean heat) {
		if (Logger.isOn()) {
			Logger.debug("Sending Additional Output: " + output, id);
		}

		if (!heat && !canCool()) {
			if (Logger.isOn()) {
				Logger.debug("DEW or COND active, sending nothing.", id);
			}
			return;
		}

		CycleOutput timer = null;

		if (heat) {
			if (addHeatOutputTimer == null) {
				addHeatOutputTimer = new CycleOutput();
			}
			timer = addHeatOutputTimer;
		} else {
			if (addCoolOutputTimer == null) {
				addCoolOutputTimer = new CycleOutput();
			}
			timer = addCoolOutputTimer;
		}

		Object out[] = new Object[1];

		byte cycle = 0;

		if (heat) {
			cycle = add_heat_cycl;
			if (add_heat_mode == 2) {
				output = !output;
			}
			if (add_heat_type == 2) {

				// Type 2 drives the additional output as a 0/100 percent value instead of a
				// boolean.
				out[0] = output ? new Byte((byte) 100) : new Byte((byte) 0);
			} else {
				out[0] = new Boolean(output);
			}
		} else {
			cycle = add_cool_cycl;
			if (add_cool_mode == 2) {
				output = !output;
			}
			if (add_cool_type == 2) {
				out[0] = output ? new Byte((byte) 100) : new Byte((byte) 0);
			} else {
				out[0] = new Boolean(output);
			}
		}

		Timer tim = activator.timer();

		boolean reset = false;

		Object[] last = timer.lastOut;

		if (last == null) {
			reset = true;
		} else if (last != null) {
			if (!last[0].equals(out[0])) {
				reset = true;
			}
		}

		if (reset) {
			synchronized (timer) {
				timer.setHeating(heat, true);
				timer.setData(out);
				timer.send();

				if (tim != null) {
					tim.removeListener(timer, 0);
					if (cycle != 0) {
						tim.addNotifyListener(timer, 5, 1, cycle * 60000, 0);
					}
				}
			}
		}
	}

	/**
	 * Cooling is blocked only when a dewpoint or condensation signal is active and its setting
	 * says it disables cooling.
	 */
	public boolean canCool() {
		return !(dewpoint && dewDisablesCooling()) && !(condense && concltDisablesCooling());
	}

	private void debug(String string) {
		Logger.debug(string);
	}

	private void algdebug(String string) {
		AlgLogger.debug(string);
	}

	public StateNode getState() {
		StateNode rtcNode = new StateNode();

		rtcNode.setName("CP-RTC");

		StateNode dp = new StateNode();

		rtcNode.addChild(dp);

		dp.setName("DATA_POINTS");

		// Data points 0..36 are exported; ones with no raw value are left out.
		for (int i = 0; i < 37; i++) {
			byte dpValue[] = getDataPointRawValue(i);

			if (dpValue != null) {
				dp.setProperty("@DS_VALUE" + i, dpValue);
			}
		}

		if (screenView != null) {
			screenView.getState(rtcNode);
		}

		return rtcNode;
	}

	public double calculateActualSetpoint(double extTempCorrection) {

		double newSetpoint = 0;
		boolean useCorrection = true;

		// Float.MIN_VALUE marks a setpoint without meaning
		switch (currentMode) {
		case 1:
		case 17:
			if (real_heat_cool == 1) {
				newSetpoint = scomf_heat;
				useCorrection = false;
			} else {
				newSetpoint = scomf_cool;
			}
			break;
		case 2:
			if (real_heat_cool == 1) {
				newSetpoint = sstandby_heat;
				useCorrection = false;
			} else {
				newSetpoint = sstandby_cool;
			}
			break;
		case 3:
			if (real_heat_cool == 1) {
				newSetpoint = snight_heat;
				useCorrection = false;
			} else {
				newSetpoint = snight_cool;
			}
			break;
		case 4:
		case 7:
			useCorrection = false;
			if (real_heat_cool == 1) {
				newSetpoint = sfrost_heat;
			} else {
				// A cooling setpoint of exactly 0 is treated as unset and becomes the no-meaning
				// marker, which stops the setpoint timer below.
				newSetpoint = (sheat_cool == 0) ? Float.MIN_VALUE : sheat_cool;
			}
			break;
		case 5:
		case 6:
			newSetpoint = Float.MIN_VALUE;
			break;
		}

		// Float.MIN_VALUE is widened to a double here; it only compares equal because every marker
		// assignment uses the same float constant.
		if (newSetpoint != Float.MIN_VALUE) {
			if (useCorrection) {
				if (AlgLogger.isDebugOn()) {
					algdebug("Outside temperature correction for setpoint: " + extTempCorrection);
				}
				if (Logger.isOn()) {
					Logger.debug("Outside temperature correction for setpoint: " + extTempCorrection,id);
				}
				newSetpoint += extTempCorrection;
			}

			// The timer is created lazily on the first meaningful setpoint so that a timer dropped
			// by a no-meaning mode starts again.
			if (setpTimer == null) {
				resetSetpTimer();
			}

			if (Logger.isOn()) {
				Logger.debug("actualSetpoint=" + newSetpoint,id);
			}

			// The setpoint is always stored as a request, but it is only transmitted when
			// send_setp is on and the value changed, which also restarts the setpoint timer.
			setRequest(21, new Double(newSetpoint));

			if (send_setp && sendIfDifferent(21, new Double(newSetpoint))) {
				resetSetpTimer();
			}
		} else {
			Timer timer = activator.timer();

			if (setpTimer != null) {
				if (timer != null) {
					timer.removeListener(setpTimer, 0);
				}
				setpTimer = null;
			}
		}

		return newSetpoint;
	}

	private double calculateOutsideCorrection() {

		double t;
		double extTempCorrection = 0;

		if (setp_crt && initOutsideTemperature) {
			// ext_offset is a signed byte in tenths of a degree, so -5 shifts the measured outside
			// temperature by -0.5.
			t = outsideTemperature + ext_offset * 0.1;

			// Below ext_temp_min no correction applies, even when the shifted temperature is above
			// 21.
			if (t >= ext_temp_min) {
				if (t >= 32) {
					extTempCorrection = 6;
				} else if (t > 21) {
					// Linear ramp from 0 at 21 degrees to 6 at 32 degrees, since 6 / 11 =
					// 0.5454...; a value of t = 26.5 gives (26.5 - 21) * 0.5454 = 3.0.
					extTempCorrection = (t - 21.0) * 0.5454545454545454;
				}
			}
		}
		return extTempCorrection;
	}

}
