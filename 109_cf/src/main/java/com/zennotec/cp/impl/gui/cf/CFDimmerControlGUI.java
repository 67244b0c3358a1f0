package com.zennotec.cp.impl.gui.cf;

import com.zennotec.cp.app.cf.CFControlFrame;
import com.zennotec.cp.app.cf.CFDimmerControl;
import com.zennotec.cp.app.cf.CFDimmerControlListener;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.control.KControlFrame;
import com.zennotec.cp.app.gui.control.KDimmerControl1;
import com.zennotec.cp.app.gui.control.KDimmerControl2;
import com.zennotec.cp.app.gui.control.KPlusMinusControl;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;

/**
 * GUI implementation for dimmer control frames. <br>
 * <br>The state keys written by getState() include:<br>
 * DS_LEFT_SLIDERX, DS_LEFT_SLIDERY = the left border point of the slider<br> 
 * DS_RIGHT_SLIDERX, DS_RIGHT_SLIDERY = the right border point of the slider<br>
 * DS_ANCHOR_X, DS_ANCHOR_Y = the center position of the slider anchor.<br> 
 * DS_HEADLINE_TEXT, DS_HEADLINE_ACTIVATED = the headline settings<br> 
 */
public class CFDimmerControlGUI extends CFControlFrameGUI implements CFDimmerControlListener {

	protected KDimmerControl1 dimmerControl;

	protected int dtype;
	
	private byte edge;
	private int stepTime;
	private int raiseReaction;
	private int stepwidth;
	private double sliderDecrement;
	
	private boolean feedback;

	protected CFDimmerControl dimmer;
	
	private DTimer dtimer;
	
	public CFDimmerControlGUI(ApplicationContext appContext, CFApplicationGUIFactory factory) {
		super(appContext, factory);
	}

	public void initConfigProperties() {
		super.initConfigProperties();

		dimmer = (CFDimmerControl) appService;

		dtype = getDimmerType(); // 1=SINGLE, 2=LONG, 3=SLIDER

		super.frameSize = getByte("CTRL_FRAME_SIZE", 1, 2, (byte) 1);
		if (dtype != 1) {
			// LONG and SLIDER need the extra buttons, so a configured size of 1 becomes 2 and 2
			// becomes 3.
			super.frameSize++; // multibutton requires control frame size > 1
		}

		edge = getByte("EDGE", (byte) 2); // rising edge=1/falling edge=2

		byte datatype = getByte("$DP2_DATATYPE", 2, 15, (byte) 5); // 5=8bit

		stepwidth = 1;

		// step time in ms (configured in units of 250 ms)
		stepTime = getByte("STEPTIME", (byte) 2) * 250;
		// Type CP-PB3 and the LONG/SLIDER types ignore RAISE_REACTION and always step by percent.
		if ("CP-PB3".equals(getType()) || dtype != 1) {
			// only PB_DIMMER (dtype=1)
			raiseReaction = 3;
			stepwidth = getByte("STEPWIDTH", 1, 20, (byte) 10);
		} else {
			if (datatype == 5) { // 8bit
				raiseReaction = getByte("RAISE_REACTION", (byte) 1);
				debug("RAISE_REACTION: " + raiseReaction);
				/* values: 1=No Raise/dim - full up/down; 2=Raise/dim in web; 3=Raise/dim in % */
				if (raiseReaction == 2) {
					stepwidth = getByte("STEPWIDTH", 1, 5, (byte) 4);
				}
				if (raiseReaction == 3) { // 3=Raise/dim in %
					stepwidth = getByte("STEPWIDTH", 1, 20, (byte) 10); // default=10%
				}
			} else {
				raiseReaction = 3;
				stepwidth = getByte("STEPWIDTH", 1, 20, (byte) 10); // default=10%
				debug("Default RAISE_REACTION for datatype not 1ByteUnsigned is: "+raiseReaction);
			}
		}
		double stepValue = (double) stepwidth;
		if (raiseReaction == 2) {
			// Binary mode: each STEPWIDTH halves the percentage, e.g. 1 gives 50 %, 5 gives 3.125
			// %.
			stepValue = 100.0 / Math.pow(2.0, stepwidth);
		}
		// Worked example with range 0..255: STEPWIDTH 10 in percent mode gives 255 * 10 / 100 =
		// 25.5 per step; in binary mode (raiseReaction 2) STEPWIDTH 4 gives 100 / 2^4 = 6.25 %, so
		// 255 * 6.25 / 100 = 15.9375.
		sliderDecrement = ((dimmer.getMaxValue() - dimmer.getMinValue()) * stepValue) / 100;
		// A zero or negative range would yield a step of 0 or less, which would make plus/minus do
		// nothing or move backwards, so the step falls back to 1.
		sliderDecrement = sliderDecrement > 0 ? sliderDecrement : 1;

		debug("slider stepValue:" + stepValue + " decrement: " + sliderDecrement);
	}

	/**
	 * @param sliderDecrement
	 *          the sliderDecrement to set
	 */
	protected void setSliderDecrement(double sliderDecrement) {
		this.sliderDecrement = sliderDecrement;
	}

	protected int getDimmerType() {
		return getByte("PB_DIM_TYPE", 1, 3, (byte) 1);
	}
	
	final protected KControlFrame createKControlFrame() {
		dimmerControl = createControl();

		applyGeneralParams();

		applySpecificParams();

		return dimmerControl;
	}

	/**
	 * Create the GUI control that matches the configuration and type.
	 * 
	 * @return a KDimmerControl instance
	 */
	protected KDimmerControl1 createControl() {
		// Animated icons are used only for button icon type 1; other types get the three static
		// state icons below.
		boolean iconAnimaiton = (buttonIconType == 1);
		switch (dtype) {
			// SINGLE
			case 1:
				return new KDimmerControl1(frameSize, iconAnimaiton);
			// LONG
			case 2:
				return new KDimmerControl2(frameSize, iconAnimaiton);
			// SLIDER
			case 3:
				return new KDimmerControl2(frameSize, iconAnimaiton);
		}
		// default
		return new KDimmerControl2(1, iconAnimaiton);
	}

	protected void applyGeneralParams() {
		applyGeneralParams(dimmerControl);
	}

	protected void applySpecificParams() {
		((KPlusMinusControl) dimmerControl).setHandleButtons(dtype >= 2); // LONG or SLIDER
		
		// raise position
		byte raisePosition = getByte("RAISE_POSITION", (byte) 2);
		((KPlusMinusControl) dimmerControl).setRaisePosition(raisePosition == 2); // 1=left/2=right
		
		if (dimmerControl instanceof KDimmerControl2) {
			((KDimmerControl2) dimmerControl).setStep(sliderDecrement);
			// Mode 1 has no step repeat, so the step time is only given to the control in the
			// stepping modes.
			if (raiseReaction != 1) {
				((KDimmerControl2) dimmerControl).setStepTime(stepTime);
			}
		}
		if (!"CP-PB3".equals(getType())) {
			((KPlusMinusControl) dimmerControl).setMainButtonEnabled(!getBoolean("DISABLE_BUTTON", false));
		}
		feedback = getBoolean("STATE_FEEDBACK_TRIGGERED", false);
		if (feedback) {
			((KPlusMinusControl) dimmerControl).setButtonManual(true);
		}
		// display format
		((KPlusMinusControl) dimmerControl).setDecimalPlaces(getByte("$DP2_DEC_PLACES", (byte) 0) & 0xFF);
		switch (stateType) {
		case 1:
			((KPlusMinusControl) dimmerControl).setStateType(0);
			break;
		case 2:
			((KPlusMinusControl) dimmerControl).setStateType(1);
			((KPlusMinusControl) dimmerControl).setStateUnit(getString("STATE_DISPLAY_UNIT", "%"));
			break;
		default:
			/* do nothing */
		}

		// custom button icons
		((KPlusMinusControl) dimmerControl).setMinusButtonIcon(getButtonImage("ICON_DECREMENT", "051"));
		((KPlusMinusControl) dimmerControl).setPlusButtonIcon(getButtonImage("ICON_INCREMENT", "050"));
		// if not animation -> set as normal switch icons
		if (buttonIconType != 1) {
			((KPlusMinusControl) dimmerControl).setIcon(0, getButtonImage("BUTTON_ICON_STATE1"));
			((KPlusMinusControl) dimmerControl).setIcon(1, getButtonImage("BUTTON_ICON_STATE2"));
			((KPlusMinusControl) dimmerControl).setIcon(2, getButtonImage("BUTTON_ICON_STATE3"));
		}
		// min/max value
		((KPlusMinusControl) dimmerControl).setRange(dimmer.getMinValue(), dimmer.getMaxValue());
	}
			
	protected void initKControlFrame() {
		double value = dimmer.getValue(); 
		updateState(value, true);
		// Without feedback the activated state is never set from the dimmer state.
		if (feedback) {
			stateUpdated(dimmer, dimmer.getDimmerState());
		}
		super.initKControlFrame();
	}
	
	public void deactivate() {
		super.deactivate();
		// The repeat timer is removed on deactivation so no ticks reach a frame that is gone.
		killTimer();
	}
	
	public void setEnabled(CFControlFrame cf, boolean enabled) {
		debug("  enable: " + enabled);
		((KControlFrame) dimmerControl).setEnabled(enabled);
		if (enabled) {
			// The value is refreshed when enabling because updates may have been missed while
			// disabled; the slider is left as is.
			updateState(dimmer.getValue(),false);
		}
	}

	public void valueUpdated(CFDimmerControl dimmer, double value) {
		updateState(value, true);
	}

	public void stateUpdated(final CFDimmerControl dimmer, final boolean on){
		if (feedback) {
			// Listener callbacks may come from any thread; widget changes are made only in the Qt
			// thread.
			if (isQApplicationThread()) {
				stateUpdated0(dimmer, on);
			} else {
				QCoreApplication.invokeLater(new QTRunnable() {
					public void safeRun() {
						stateUpdated0(dimmer, on);
					}
				});
			}
		}
	}
	
	final void stateUpdated0(CFDimmerControl dimmer, boolean on){
		((KPlusMinusControl) dimmerControl).setActivated(on);
		if (on) {
			dimmerControl.setMainButtonValue(getValueOn(dimmer.getValue(), dimmer.getMinValue()));
		} else {
			dimmerControl.setMainButtonValue(dimmer.getMinValue());
		}
	}
	
	/**
	 * The value for a respective ON status. It is assumed that <b>any value which is not
	 * the minimum value</b> is considered an ON status. Therefore the given <code>value</code>
	 * is returned for a non-minimum value; if the value is the same as the minimum value, 
	 * a minimum value plus 0.0001 is returned (which should represent "ON" the best). 
	 * 
	 * @param value the value to evaluate
	 * @param minValue the minimum value
	 * @return the given <code>value</code>, or minimum plus 0.0001 in case value was equal to minimum
	 */
	private static double getValueOn(double value, double minValue){
		// Values equal to the minimum are pushed just above it so the main button still shows ON
		// while feedback reports on.
		return value == minValue ? minValue + 0.0001 : value;
	}

	public StateNode getState() {
		StateNode dimmerNode = new StateNode();
		dimmerNode.setName(getType());

		dimmerNode.setProperty("@DS_HEADLINE_TEXT", ((KControlFrame)dimmerControl).getHeadlineText());
		dimmerNode.setProperty("@DS_HEADLINE_ACTIVATED", new Boolean(((KControlFrame)dimmerControl).isActivated()));
		
		setMainButtonState(dimmerNode);
		
		if (dimmerControl instanceof KDimmerControl2) {
			KDimmerControl2 sliderControl = (KDimmerControl2) dimmerControl;
			QRectF sliderBounds = sliderControl.getSliderBounds();
			// Slider coordinates are written only when the control reports bounds; otherwise those
			// keys are absent.
			if (sliderBounds != null) {
				QPointF left = dimmerControl.mapToScene(sliderBounds.x(), sliderBounds.y());
				dimmerNode.setProperty("@DS_LEFT_SLIDERX", new Integer((int) left.x()));
				dimmerNode.setProperty("@DS_LEFT_SLIDERY", new Integer((int) left.y()));
				QPointF right = dimmerControl.mapToScene(sliderBounds.x() + sliderBounds.width(), sliderBounds.y()
						+ sliderBounds.height());
				dimmerNode.setProperty("@DS_RIGHT_SLIDERX", new Integer((int) right.x()));
				dimmerNode.setProperty("@DS_RIGHT_SLIDERY", new Integer((int) right.y()));
				QPointF center = sliderControl.getThumbCenter();
				QPointF anchorCenterAbs = dimmerControl.mapToScene(center.x(), center.y());
				dimmerNode.setProperty("@DS_ANCHOR_X", new Integer((int) anchorCenterAbs.x()));
				dimmerNode.setProperty("@DS_ANCHOR_Y", new Integer((int) anchorCenterAbs.y()));
			}
			// The bounds object is passed to KUtils.refQObject in every case, including when it is
			// null.
			KUtils.refQObject(sliderBounds);
		} else {
			dimmerNode.setProperty("@DS_LEFTB_ICON", getIconPath(((KPlusMinusControl) dimmerControl).getLeftButtonIcon()));
			setStateXY(dimmerNode, ((KPlusMinusControl) dimmerControl).getLeftButtonBounds(), "@DS_LEFTB");
			dimmerNode.setProperty("@DS_RIGHTB_ICON", getIconPath(((KPlusMinusControl) dimmerControl).getRightButtonIcon()));
			setStateXY(dimmerNode, ((KPlusMinusControl) dimmerControl).getRightButtonBounds(), "@DS_RIGHTB");
		}
		
		// The state text key is added only when the control has text.
		String text = ((KControlFrame)dimmerControl).getState();
		if (text != null) {
			dimmerNode.setProperty("@DS_STATE1_TEXT", text);
		}

		return dimmerNode;
	}
	
	/**
	 * Stores the main button settings to the STATE node.
	 * 
	 * @param state the to store the properties to
	 */
	protected void setMainButtonState(StateNode state) {
		state.setProperty("@DS_BUTTON_ICON", getIconPath(((KPlusMinusControl) dimmerControl).getMainButtonIcon()));
		setStateXY(state, ((KPlusMinusControl) dimmerControl).getMainButtonBounds(), "@DS_BUTTON");
	}

	public void risingEdge(KAction action) {
		int actionType = action.getActionType();

		checkToggleEvent(actionType,true);
		
		// In mode 1 the dim/bright start is sent on press, and releasedShort/releasedLong send the
		// stop.
		if (raiseReaction == 1) {
			checkStep(action, false);
		}
		switch (actionType) {
			case KAction.ACTION_SLIDER:
				dimmer.setValue(((KPlusMinusControl) dimmerControl).getValue());
				break;
		}
	}

	/**
	 * Does check the toggle-event according to the given configuration.
	 * @param actionType
	 * @param risingEdge
	 */
	private void checkToggleEvent(int actionType, boolean risingEdge) {
		// The toggle fires on press only for EDGE 1 and on release only for EDGE 2, so an ON/OFF
		// action is sent once per click.
		if ((edge == 1 && risingEdge) || (edge == 2 && !risingEdge)) {
			switch (actionType) {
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

	public synchronized void checkStep(KAction action, boolean startTimer) {
		debug("DIMMER STEP ACTION: action = " + action + ", startTimer = " + startTimer);
		int actionType = action.getActionType();
		switch (actionType) {
			case KAction.ACTION_MINUS:
				if (raiseReaction == 1) {
					// With raiseReaction 1 a code of 1 starts a full dim, which checkStop later
					// ends with code 0.
					dimmer.dim((byte) 1);
				} else {
					if (raiseReaction == 2) {
						// The step code sent is STEPWIDTH + 1, so the configured range 1..5
						// becomes 2..6.
						dimmer.dim((byte) (stepwidth + 1));
					} else if (raiseReaction == 3) {
						dimmer.setValue(dimmer.getValue() - sliderDecrement);
					}
				}
				// Only the stepping modes repeat by timer; mode 1 relies on a single start/stop
				// pair instead.
				if (!(raiseReaction == 1)) {
					if (startTimer) {
						// The repeat timer is only started while the value can still move; at the
						// minimum no further steps are scheduled.
						if ((dimmer.getValue() > dimmer.getMinValue())) {
							updateTimer(action);
						}
					}
				}
				break;
			case KAction.ACTION_PLUS:
				if (raiseReaction == 1) {
					dimmer.bright((byte) 1);
				}
				if (raiseReaction == 2) {
					dimmer.bright((byte) (stepwidth + 1));
				} else if (raiseReaction == 3) {
					dimmer.setValue(dimmer.getValue()+ sliderDecrement);
				}
				if (!(raiseReaction == 1)) {
					if (startTimer) {
						// Same as for dimming: no repeat once the value has reached the maximum.
						if ((dimmer.getValue() < dimmer.getMaxValue())) {
							updateTimer(action);
						}
					}
				}
				break;
		}

	}

	public void longPress(KAction action) {
		if (!(raiseReaction == 1)) {
			checkStep(action, true);
		}
	}

	public void releasedLong(KAction action) {
		int actionType = action.getActionType();
		// Only the minus (0) and plus (1) actions own a repeat timer; other actions leave a
		// running one alone.
		if (actionType == KAction.ACTION_MINUS || actionType == KAction.ACTION_PLUS) {
			killTimer();
		}
		checkStop(actionType);
		checkToggleEvent(actionType, false);
	}

	public void releasedShort(KAction action) {
		int actionType = action.getActionType();
		// A short press in the stepping modes gives exactly one step without starting the timer.
		if (!(raiseReaction == 1)) {
			checkStep(action, false);
		}
		checkStop(actionType);
		checkToggleEvent(actionType, false);
	}
	
	/**
	 * Cancels any dim/brighten message that has been sent due to checkStep() triggered by a press / release / timer event.
	 * 
	 *  @param actionType the intended action
	 */ 
	private void checkStop(int actionType){
		if (raiseReaction == 1) {
			if (actionType == KAction.ACTION_PLUS) {
				dimmer.bright((byte) 0);
			} else if (actionType == KAction.ACTION_MINUS) {
				dimmer.dim((byte) 0);
			}			
		}
	}

	/**
	 * Updates the displayed dimmer value; runs in the Qt thread.
	 *  
	 * @param displayValue the value to display
	 * @param updateSlider whether the slider should be updated
	 */
	private final void updateState(final double displayValue, final boolean updateSlider) {
		// Direct call when already on the Qt thread avoids a queued delay; otherwise the update is
		// posted.
		if (isQApplicationThread()) {
			updateState0(displayValue, updateSlider);
		} else {
			QCoreApplication.invokeLater(new QTRunnable() {
				public void safeRun() {
					updateState0(displayValue, updateSlider);
				}
			});
		}
	}
	
	protected void updateState0(double displayValue, boolean updateSlider) {
		double newValue = displayValue;
		debug(">>> UpdateState: " + newValue);
		double minDisplay = dimmer.getMinValue();
		double maxDisplay = dimmer.getMaxValue();
		// while stepping by timer, clamp to the range and stop at the limits
		if (dtimer != null) {
			if (newValue <= minDisplay) {
				newValue = minDisplay;
				killTimer();
			}
			if (newValue >= maxDisplay) {
				newValue = maxDisplay;
				killTimer();
			}
		}
		((KPlusMinusControl) dimmerControl).setValue(newValue);
		// The main button follows the value only when feedback is enabled and the frame is
		// currently activated.
		if (this.feedback && ((KControlFrame)dimmerControl).isActivated()) {
			dimmerControl.setMainButtonValue(getValueOn(newValue, dimmer.getMinValue()));
		}
	}
	
	/**
	 * Updates the timer event handler for pressed action.
	 * 
	 * @param action the action that has been pressed and should be updated
	 * 
	 * @see #checkStep(KAction, boolean)
	 */
	protected void updateTimer(KAction action) {
		Timer timer = getTimer();
		// A press on a different action replaces the running timer rather than adding a second
		// listener.
		if (dtimer != null && action != dtimer.action) {
			if (timer != null) {
				timer.removeListener(dtimer, 0);
			}
			dtimer = null;
		}
		debug("!! START WITH TIMER: " + stepTime);
		// STEPTIME 0 disables repeating entirely; no timer is registered.
		if (stepTime == 0) {
			return;
		}
		// Repeated calls from timer ticks reuse the existing listener, so one press keeps one
		// cyclic timer.
		if (dtimer == null) {
			dtimer = new DTimer(action);
			if (timer != null) {
				timer.addNotifyListener(dtimer, 5, 1, stepTime, 0);
			}
		}
	}
	
	/**
	 * Removes the cyclic timer for dimmer.
	 */
	private void killTimer() {
		if (dtimer != null) {
			Timer timer = getTimer();
			if (timer != null) {
				timer.removeListener(dtimer, 0);
			}					
			dtimer = null;
		}
	}	
	
	class DTimer implements TimerListener {
		
		KAction action;
		
		public DTimer(KAction action) {
			this.action = action;
		}

		public void timer(int event) {
			debug("TIMER ACTION: " + event);
			/*
			 * NOTE: the first test makes sure to ignore timer events after release events; however it is possible, that the 
			 * timer event hits exactly between release and removal of the Timer within removeListener => it will 
			 * be handled.
			 */
			if (dtimer != null) {
				// run in Qt thread
				QCoreApplication.invokeLater(new QTRunnable() {
					public void safeRun() {
						// skip steps queued before the timer was removed
						if (dtimer == DTimer.this) {
							checkStep(action, true);
						}
					}
				});
			} else {
				debug("IGNORE TIMER EVENTS AFTER USER ACTIONS FINISHED");
			}
		}		
	}
}
