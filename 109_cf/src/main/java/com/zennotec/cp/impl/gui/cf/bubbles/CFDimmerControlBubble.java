/*
 * Drives a dimmer actuator from a bubble switch. Configuration picks one of three stepping modes
 * (raiseReaction) and a step size. KAction callbacks from the switch become on/off, dim/bright or
 * setValue calls on the dimmer, and dimmer listener callbacks write the value and on/off state
 * back to the switch. In modes 2 and 3 a long press starts a repeating timer whose ticks re-run
 * checkStep on the Qt thread until release, deactivation or a value limit stops it. Widgets are
 * only touched on the Qt thread, and calls from other threads are posted with invokeLater.
 */
package com.zennotec.cp.impl.gui.cf.bubbles;

import com.zennotec.cp.app.cf.CFControlFrame;
import com.zennotec.cp.app.cf.CFDimmerControl;
import com.zennotec.cp.app.cf.CFDimmerControlListener;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.bubbles.KAbstractSwitch;
import com.zennotec.cp.app.gui.bubbles.KDimmerSwitch;
import com.zennotec.cp.app.gui.bubbles.KStepSwitchControl;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.impl.gui.cf.AbstractControlFrameGUI;
import com.zennotec.cp.impl.gui.cf.CFApplicationGUIFactory;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.utils.NumberUtils;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;
import com.trolltech.qt.core.QCoreApplication;

/**
 * Manages a bubble in the control frame that controls the value of a dimmer actuator.
 */
public class CFDimmerControlBubble extends CFControlFrameBubble implements CFDimmerControlListener, KActionListener
{
	/** 1 = Rising */
	private byte edge;
	/**
	 * Step size: in mode 3 a percentage of the value range, in mode 2 an exponent giving
	 * 100/2^stepwidth percent; it stays 1 in mode 1 and is also handed to KDimmerSwitch.
	 */
	private int stepwidth;
	/**
	 * Value change per mode-3 step, in dimmer units, derived from stepwidth and the dimmer's range
	 * in initConfigProperties.
	 */
	private double sliderDecrement;
	/**
	 * Number of decimals getText uses when formatting the displayed value.
	 */
	private int decimalPlaces;
	/** "STATE_FEEDBACK_TRIGGERED" feedback triggered(=true)/ not triggered (=false) */
	private boolean feedback;
	/** Dimming mode read from RAISE_REACTION (1, 2 or 3) */
	private int raiseReaction;
	/**
	 * Step time, in milliseconds.
	 */
	private int stepTime;
	
	/** The dimmer GUI switch */
	protected KDimmerSwitch dimmerSwitch;
	/**
	 * The dimmer to control
	 */
	protected CFDimmerControl dimmer;
	
	/**
	 * Last value passed to updateState, written on the reporting thread; mode-3 steps add or
	 * subtract sliderDecrement from it instead of reading the dimmer.
	 */
	private double currentValue;
	/**
	 * Running repeat-step listener, or null when no repetition is active; DTimer compares against
	 * it to drop ticks from a replaced or killed timer.
	 */
	private DTimer dtimer;

	public CFDimmerControlBubble(ApplicationContext appContext, CFApplicationGUIFactory factory)
	{
		super(appContext, factory);
	}

	public void initConfigProperties()
	{
		super.initConfigProperties();

		dimmer = (CFDimmerControl)appService;
		int dtype = getByte("PB_DIM_TYPE", 1, 3, (byte)1);

		// Fixed at 2, so checkToggleEvent fires on/off only on release, never on the rising edge.
		edge = 2;

		byte datatype = getByte("$DP2_DATATYPE", 2, 15, (byte)5);
		stepwidth = 1;
		// Each STEPTIME unit is 250 ms, so 2 gives 500 ms between repeated steps; 0 turns
		// repetition off in updateTimer.
		stepTime = getByte("STEPTIME", (byte)2) * 250;

		// Type CP-PB3 or any dimmer type other than 1 forces mode 3; otherwise datatype 5 reads
		// the mode from RAISE_REACTION and any other datatype also falls back to mode 3.
		if (("CP-PB3".equals(getType())) || (dtype != 1))
		{
			raiseReaction = 3;
			stepwidth = getByte("STEPWIDTH", 1, 20, (byte)10);
		}
		else
		{
			if(datatype==5)
			{
				raiseReaction = getByte("RAISE_REACTION", (byte)1);
				debug("RAISE_REACTION: " + raiseReaction);
				if(raiseReaction==2)
				{
					stepwidth = getByte("STEPWIDTH", 1, 5, (byte)4);
				}
				if(raiseReaction==3)
				{
					stepwidth = getByte("STEPWIDTH", 1, 20, (byte)10);
				}
			}
			else
			{
				raiseReaction = 3;
				stepwidth = getByte("STEPWIDTH", 1, 20, (byte)10);
				debug("Default RAISE_REACTION for datatype not 1ByteUnsigned is: " +raiseReaction);
			}
		}

		// Example for a 0..100 dimmer: mode 2 with stepwidth 4 gives 100/16 = 6.25, so each step
		// moves 6.25; mode 3 with stepwidth 10 moves 10.
		double stepValue = stepwidth;
		if (raiseReaction == 2)
			stepValue = 100.0 / Math.pow(2, stepwidth);

		sliderDecrement = ( (dimmer.getMaxValue() - dimmer.getMinValue()) * stepValue)/ 100;
		// A zero or negative result, as with a dimmer whose max equals its min, is replaced by 1
		// so steps still move the value.
		sliderDecrement = sliderDecrement > 0 ? sliderDecrement : 1;
		debug("slider stepValue:" + stepValue + " decrement: " + sliderDecrement);

	}

	protected void initStateType()
	{
		// Create according to the state type
		stateType = getByte("STATE_TYPE", 1, 2, "CP-PB3".equals(getType()) ? (byte)2 : (byte)1 );
	}

	@Override
	protected final KAbstractSwitch createBubble()
	{
		// Any stateType other than 1 sets the switch's last flag and also gets a display unit
		// below.
		dimmerSwitch = new KDimmerSwitch(dimmer.getMinValue(), dimmer.getMaxValue(), stepwidth, stateType != 1);
		applyGeneralParams(dimmerSwitch);   //layout etc

		byte raisePosition = getByte("RAISE_POSITION", (byte)2);   /* def = 2*/
		// RTL layout is used for every RAISE_POSITION except the default 2.
		dimmerSwitch.setRTL(raisePosition != 2);

		if (stateType != 1)
		{
			/** Param STATE_DISPLAY_UNIT: unit of the state display */
			dimmerSwitch.setUnit(getString("STATE_DISPLAY_UNIT", "%"));
		}

		// Param $DP2_DEC_PLACES decimal places
		decimalPlaces = getByte("$DP2_DEC_PLACES", (byte)0) & 0xFF;

		// Param STATE_FEEDBACK_TRIGGERED feedback triggered(=true)/ not triggered (=false) */
		feedback = getBoolean("STATE_FEEDBACK_TRIGGERED", false);

		dimmerSwitch.setManualMode(true);
		dimmerSwitch.setMinusIcon(getButtonImage("ICON_DECREMENT", "051"));  // DECREMENT ICON
		dimmerSwitch.setPlusIcon(getButtonImage("ICON_INCREMENT", "050"));

		// Icon type 1 keeps the default icon, whose light state is toggled later; any other type
		// installs three configured state images.
		if (buttonIconType != 1)
		{
			dimmerSwitch.setIcons(
				getButtonImage("BUTTON_ICON_STATE1"),
				getButtonImage("BUTTON_ICON_STATE2"),
				getButtonImage("BUTTON_ICON_STATE3"));
		}
		return dimmerSwitch;
	}

	@Override
	protected void initBubble()
	{
		// Seeds currentValue and the display from the dimmer before base initialisation runs.
		updateState(dimmer.getValue());
		super.initBubble();
	}

	@Override
	public void deactivate()
	{
		super.deactivate();
		// Without this a held step would keep firing after the bubble is gone.
		killTimer();
	}

	public void setEnabled(CFControlFrame cf, boolean enabled)
	{
		dimmerSwitch.setEnabled(enabled);
		// Re-enabling refreshes the display, since updates may have changed the value while
		// disabled.
		if (enabled)
			updateState(dimmer.getValue());
	}

	/** Dimmer State has changed */
	public void stateUpdated(final CFDimmerControl dimmer, final boolean on)
	{
		// Without feedback the on/off state is ignored and the display follows valueUpdated alone.
		if (feedback)
		{
			if (isQApplicationThread())
				stateUpdated0(dimmer, on);
			else
			{
				QCoreApplication.invokeLater(new QTRunnable()
				{
					public void safeRun()
					{
						stateUpdated0(dimmer, on);
					}
				});
			}
		}
	}

	final void stateUpdated0(final CFDimmerControl dimmer, boolean on)
	{
		// Now that we get an event for the actual state of the dimmer we can display it
		double value =  (on)? dimmer.getValue() : dimmer.getMinValue();

		dimmerSwitch.setDefaultIconLightOn(on);
		dimmerSwitch.setText(getText(value));
		dimmerSwitch.setValue(value);
	}

	private String getText(double value)
	{
			// Falls back to "%" when no unit was set, which is the case for stateType 1.
			return NumberUtils.toStringDouble(value, false, decimalPlaces) + (dimmerSwitch.getUnit() == null ? "%" : dimmerSwitch.getUnit());
	}

	/** Value has changed. */
	public void valueUpdated(CFDimmerControl dimmer, double value)
	{
		updateState(value);
	}

	public StateNode getState()
	{
		return null;
	}

	public void risingEdge(KAction action)
	{
		// Mode 1 acts on press: it steps once here and checkStop sends the matching 0 on release.
		int actionType = action.getActionType();
		checkToggleEvent(actionType, true);
		if (raiseReaction == 1)
		{
			// Single short click?
			checkStep(action, false);
		}
	}

	public void longPress(KAction action)
	{
		// In modes 2 and 3 a long press steps once and starts the repeat timer.
		if (raiseReaction != 1)
		{
			checkStep(action, true);
		}
	}

	public void releasedLong(KAction action)
	{
		int actionType = action.getActionType();
		// Only plus/minus can own a repeat timer, so only they stop it on release.
		if (actionType == KAction.ACTION_PLUS || actionType == KAction.ACTION_MINUS)
			killTimer();
		checkStop(actionType);
		checkToggleEvent(actionType, false);
	}

	public void releasedShort(KAction action)
	{
		int actionType = action.getActionType();
		// A short release in modes 2 and 3 performs one step without starting the timer.
		if (raiseReaction != 1)
		{
			checkStep(action, false);
		}
		checkStop(actionType);
		checkToggleEvent(actionType, false);
	}

	private void checkStop(int actionType)
	{
		// In mode 1 the release sends 0 for the direction whose press sent 1 in checkStep.
		if (raiseReaction == 1)
		{
			if (actionType == KAction.ACTION_PLUS)
				dimmer.bright((byte)0);
			else if (actionType == KAction.ACTION_MINUS)
				dimmer.dim((byte)0);
		}
	}

	private void checkToggleEvent(int actionType, boolean risingEdge)
	{

		// With edge fixed at 2 only the release path (risingEdge false) reaches the switch below.
		if (edge == 2 && risingEdge == false || edge == 1 && risingEdge == true)
		{
			switch (actionType)
			{
				case KAction.ACTION_ON:
					debug(">>> (1) ACTION ON");
					dimmer.turnOn();
					break;
				case KAction.ACTION_OFF:
					debug(">>> (1) ACTION OFF");
					dimmer.turnOff();
					break;
			}
		}
	}

	/**
	 * Check what we need to do in response to a step event.
	 */
	public synchronized void checkStep(KAction action, boolean startTimer)
	{
		debug("DIMMER STEP ACTION: action = " + action + ", startTimer = " + startTimer);
		int actionType = action.getActionType();
		switch (actionType)
		{
			case KAction.ACTION_MINUS:

				if (raiseReaction == 1)
				{
					dimmer.dim((byte)1);
				}
				else if (raiseReaction == 2)
				{
					// Mode 2 sends stepwidth+1, so stepwidth 4 sends 5.
					dimmer.dim((byte)(stepwidth+1));
				}
				else if (raiseReaction == 3)
				{
					// Steps from the last reported value, e.g. 50 with a decrement of 10 requests
					// 40.
					dimmer.setValue(currentValue - sliderDecrement);
				}
				// Repetition starts only while the dimmer is above its minimum, so holding at the
				// limit does nothing further; mode 1 never repeats.
				if (raiseReaction != 1 && startTimer && dimmer.getValue() > dimmer.getMinValue())
				{
					updateTimer(action);
				}
				break;
			case KAction.ACTION_PLUS:

				if (raiseReaction == 1)
				{
					dimmer.bright((byte)1);
				}
				if (raiseReaction == 2)
				{
					dimmer.bright((byte)(stepwidth+1));
				}
				else if (raiseReaction == 3)
				{
					dimmer.setValue(currentValue + sliderDecrement);
				}
				// Mirror of the minus case: repetition continues only while below the maximum.
				if (raiseReaction != 1 && startTimer && dimmer.getValue() < dimmer.getMaxValue())
				{
					updateTimer(action);
				}
				break;
		}
	}

	private final void updateState(final double displayValue)
	{
		// Stored before the hop to the Qt thread so the next checkStep already steps from this
		// value.
		currentValue = displayValue;
		if (isQApplicationThread())
			updateState0(displayValue);
		else
		{
			QCoreApplication.invokeLater(new QTRunnable()
			{
				public void safeRun()
				{
					updateState0(displayValue);
				}
			});
		}
	}

	/**
	 * Update the State of the switch.
	 *
	 * @param displayValue the dimmer value to display
	 */
	protected void updateState0(double displayValue)
	{
		double newValue = displayValue;
		double minDisplay =  dimmer.getMinValue();
		double maxDisplay = dimmer.getMaxValue();
		// Clamping and stopping only apply while repeating; a value reported outside the range
		// otherwise shows as is.
		if (dtimer != null)
		{
			// Stop stepping once a limit is reached
			if (newValue <= minDisplay)
			{
				newValue = minDisplay;
				killTimer();
			}
			if (newValue >= maxDisplay)
			{
				newValue = maxDisplay;
				killTimer();
			}
		}
		// set up the display value
		String text = getText(newValue);
		// The text always shows newValue, even when feedback below reports the dimmer off.
		dimmerSwitch.setText(text);


		// With feedback the slider follows the dimmer's on/off state, showing the minimum while it
		// is off.
		if (feedback)
		{
			double minValue = dimmer.getMinValue();
			if (dimmer.getDimmerState())
			{
				// Now that we get an event for the actual state of the dimmer we can display it
				dimmerSwitch.setDefaultIconLightOn(true);
				// set up the value for the switch:
				dimmerSwitch.setValue(newValue);
			}
			else
			{
				dimmerSwitch.setDefaultIconLightOn(false);
				dimmerSwitch.setValue(minValue);
			}
		}
	else
	{
		dimmerSwitch.setValue(newValue);
	}
}

	/////////////////////////////////////// Timer Functions ///////////////////////////////////
	protected void updateTimer(KAction action)
	{
		Timer timer = getTimer();
		// A different action, e.g. switching from minus to plus, drops the old listener before a
		// new one is made.
		if (dtimer != null && action != dtimer.action)
		{
			if (timer != null)
				timer.removeListener(dtimer, 0);
			dtimer = null;
		}

		debug("!! START WITH TIMER: " + stepTime);
		// Step time 0 means no repetition; the single step in checkStep has already happened.
		if (stepTime == 0)
			return;

		// The same action keeps the existing listener, so checkStep called from each tick does not
		// register another one.
		if (dtimer == null)
		{
			dtimer = new DTimer(action);
			// Without a Timer, dtimer is still set but never ticks until killTimer clears it.
			if (timer != null)
			{
				// repeat timer until removed
				timer.addNotifyListener(dtimer, 5, 1, stepTime, 0);
			}
		}
	}

	private void killTimer()
	{
		if (dtimer != null)
		{
			Timer timer = getTimer();
			if (timer != null)
				timer.removeListener(dtimer, 0);
			dtimer = null;
		}
	}

	/**
	 * Because KButtons need to be accessed on the QT event thread we call them inside "invokeLater"
	 */
	class DTimer implements TimerListener
	{
		KAction action;

		public DTimer(KAction action)
		{
			this.action = action;
		}

		public void timer(int event)
		{
			// Ticks arrive off the Qt thread, so the step is posted there.
			if (dtimer != null)
				QCoreApplication.invokeLater(new QTRunnable()
				{
					public void safeRun()
					{
						// Ignores ticks queued before this listener was replaced or killed.
						if (dtimer == DTimer.this)
							checkStep(action, true);
					}
				});
		}
	}
}
