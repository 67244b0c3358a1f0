/*
 * Drives a dimmer control frame: init reads the dimming configuration, createUIInstance builds one
 * of three dimmer widgets, and button, toggle and slider actions become datapoint requests (DP0
 * on/off, DP1 relative DPDimming commands, DP2 absolute value). Incoming values reach
 * handleRequest and flow through updateState, which clamps to the display range, enables or
 * disables the min/max buttons and refreshes toggle, labels and slider on every frame held in
 * uiCrossRefs. Held buttons repeat their step through a DTimer registered with the shared Timer; a
 * release, or reaching a range bound, removes it. init must run before createUIInstance, which
 * relies on the range, step and display settings it stores. getState snapshots the first frame and
 * the raw datapoint values.
 */
package com.zennotec.cp.app.gui.cf;

import com.zennotec.cp.app.gui.KSkinManager;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.control.KControlFrameGUI;
import com.zennotec.cp.app.gui.control.KDimmerControl1;
import com.zennotec.cp.app.gui.control.KDimmerControl2;
import com.zennotec.cp.app.gui.control.KDimmerControl3;
import com.zennotec.cp.sys.config.CPState;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.dpe.DPDimming;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.Focusable;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

/**
 * Dimmer control frame application
 */
public class CFDimmerControl extends CFControlFrame implements KActionListener, CPState {
	/**
	 * Configuration keys for the getByte, getBoolean, getString and localized-property helpers;
	 * some key strings differ from their constant names, e.g. STATE1_FEEDBACK reads
	 * "STATE1_FEEDBACK_TRIGGERED".
	 */
	private static final String STATE2_TYPE = "STATE2_TYPE";
	private static final String EDGE = "EDGE";
	private static final String RAISE_REACTION = "RAISE_REACTION";
	private static final String RAISE_POSITION = "RAISE_POSITION";
	private static final String STEPWIDTH = "STEPWIDTH";
	private static final String STEPTIME = "STEPTIME";
	private static final String VALUE1 = "VALUE1";
	private static final String VALUE2 = "VALUE2";
	private static final String STATE1_FEEDBACK = "STATE1_FEEDBACK_TRIGGERED";
	private static final String STATE1_TYPE = "STATE1_TYPE";
	private static final String STATE1_TEXT1 = "STATE1_TEXT1";
	private static final String STATE1_TEXT2 = "STATE1_TEXT2";
	private static final String STATE1_TEXT3 = "STATE1_TEXT3";
	private static final String STATE = "STATE";
	private static final String STATE1_ICON1 = "STATE1_ICON1";
	private static final String STATE1_ICON2 = "STATE1_ICON2";
	private static final String STATE1_ICON3 = "STATE1_ICON3";
	private static final String STATE2_DISPLAY_UNIT = "STATE2_DISPLAY_UNIT";
	private static final String BUTTON_TEXT_ICON = "BUTTON_TEXT_ICON";
	private static final String BUTTON_TEXT_STATE1 = "BUTTON_TEXT_STATE1";
	private static final String BUTTON_TEXT_STATE2 = "BUTTON_TEXT_STATE2";
	private static final String BUTTON_ICON_STATE1 = "BUTTON_ICON_STATE1";
	private static final String BUTTON_ICON_STATE2 = "BUTTON_ICON_STATE2";
	/**
	 * MIN constants configure the left (decrement) button and MAX constants the right (increment)
	 * button, as createUIInstance and getState use them.
	 */
	private static final String TEXT_ICON_MIN = "TEXT_ICON_DECREMENT";
	private static final String TEXT_MIN = "BUTTONTEXT_DECREMENT";
	private static final String ICON_MIN = "ICON_DECREMENT";
	private static final String TEXT_ICON_MAX = "TEXT_ICON_INCREMENT";
	private static final String TEXT_MAX = "BUTTONTEXT_INCREMENT";
	private static final String ICON_MAX = "ICON_INCREMENT";
	private static final String OFF = "OFF";
	private static final String ON = "ON";
	/**
	 * Also the size initGUIComponent falls back to for an unknown dimmer type.
	 */
	protected static final byte DEFAULT_FRAME_SIZE = 1;
	protected static final byte DEFAULT_DATATYPE = 2;

	/**
	 * dimmer type 1 is a simple form with a toggle button for ON/OFF and two
	 * buttons to dimm the light lower or brighter dimmer type 2 has slider in
	 * addition to a special form of toggle button
	 */
	private static final int DIM_TYPE1 = 1;
	private static final int DIM_TYPE2 = 2;
	private static final int DIM_TYPE3 = 3;

	/* the dimmer types */
	protected int dtype = DIM_TYPE1;

	/* the dimmer sizes, small/medium/large */
	protected int dimmerSize = DEFAULT_FRAME_SIZE;

	/**
	 * Datapoint indices as used below: DP0 carries the on/off switch value, DP1 relative DPDimming
	 * commands, DP2 the absolute value, DP3 the optional on/off feedback and DP4 the enabled flag.
	 */
	private static final int DP0 = 0;
	private static final int DP1 = 1;
	private static final int DP2 = 2;
	private static final int DP3 = 3;
	private static final int DP4 = 4;

	/* edge of on button that actually triggers */
	protected byte edge = 2;
	/**
	 * Overwritten in init from "$DP2_DATATYPE", limited to 2..15 with default 5; only value 5 (1
	 * byte unsigned) lets the configured raise reaction take effect.
	 */
	protected byte datatype = DEFAULT_DATATYPE;

	/**
	 * Copied from wrapperDim in init; every clamp, button enable and label choice in updateState
	 * compares against these two bounds, so they must be set before any value arrives.
	 */
	protected Number minDisplay, maxDisplay; /*
									 * the display values (instead of -128 .. 127
									 * we might have thisfor example e.g. 0 ..
									 * 100)
									 */
	protected int stepwidth = 1; /* the value to decrease/increase the light */

	/* the sliders value to decrease/increase the light */
	protected double sliderDecrement = 1.0;

	/**
	 * value1 is the DP0 value sent when the toggle switches off (action 3), value2 when it
	 * switches on (action 2); both are copied from wrapperDim in createUIInstance.
	 */
	protected Boolean value1 = null; /* value for the first state in dimm case */
	protected Boolean value2 = null; /* value for the second state in dimm case,
										may be null in dimm1 case */

	protected boolean feedback = false; /*
										 * does this dimmer send feedback for its
										 * on/off state?
										 */

	protected String state1 = OFF;
	/**
	 * In text mode, state1, state2 and state3 are the labels shown at the minimum, at the maximum
	 * and strictly in between.
	 */
	protected String state2 = ON;
	protected String state3 = "STATE";

	/**
	 * btnOff is the toggle button's normal face and btnOn its toggled face.
	 */
	protected String btnOff;
	protected String btnOn;

	protected static final byte TEXT = 1;
	protected static final byte ICON = 2;
	protected byte textIcon = TEXT; // determines if the button has IMAGE or
									// TEXT
	protected Image icon1 = null;
	protected Image icon2 = null;
	// this icon is used for the "dimm" state, when the light is neither in ON
	// nor OFF state
	protected Image icon3 = null;

	// i-panel configurations for appearence of ON/OFF label
	protected static final byte STATE1_HIDE = 1;
	protected static final byte STATE1_TEXT = 2;
	protected static final byte STATE1_ICON = 3;
	/**
	 * Overwritten in init, where the configured default is STATE1_ICON.
	 */
	protected int state1Type = STATE1_TEXT;

	protected static final byte STATE2_HIDE = 1;
	protected static final byte STATE2_SHOW = 2;
	protected int state2Type = STATE2_HIDE;

	// Raise Reaction
	protected static final int RAISE_REACTION_START_STOP = 1;
	protected static final int RAISE_REACTION_STEP_WISE = 2;
	protected static final int RAISE_REACTION_STEP_VALUE = 3;

	// Raise Position
	protected static final int RAISE_POSITION_INVERTED = 1;
	protected static final int RAISE_POSITION_NORMAL = 2;

	/**
	 * Selects the mechanism checkStep uses: START_STOP sends a start on press and a stop on
	 * release, STEP_WISE sends one relative step per press, STEP_VALUE sends one absolute DP2
	 * value per press.
	 */
	protected int raiseReaction; // Start/Stop or Step-wise
	protected int raisePosition; // Inverted or Normal (Inverted - Raised button
									// above)
	protected int stepTime; // Time gab between sending a value either as value
							// or dimming

	KSkinManager skinManager = new KSkinManager();

	/**
	 * Non-null only while a long-press repeat is registered with timer; killTimer and updateTimer
	 * set it back to null, and DTimer ignores callbacks once it is null.
	 */
	protected DTimer dtimer = null;

	/**
	 * timer service used to repeat steps while a button is pressed long
	 */
	protected Timer timer = null;

	/**
	 * Decimals shown in the state2 value text, read from "$DP2_DEC_PLACES"; decimalPlacesScale
	 * holds 10 to that power, e.g. 2 gives 100.
	 */
	private byte decimalPlaces;

	private int decimalPlacesScale;

	/** the value last passed to updateState */
	private double currentValue;

	/** whether the left button shows text or an icon */
	private byte textIconLeft;

	/** whether the right button shows text or an icon */
	private byte textIconRight;

	/**
	 * slider value, without borders - will be set by setValue. This
	 * is used in dim value controls, to guarantee proper increase/decrease.
	 */
	private double sliderValue;

	/**
	 * Shared helper: init takes its configuration and display range from it, checkToggleEvent and
	 * handleRequest hand it DP0 values, and updateState mirrors currentValue into it.
	 */
	private WrapperDimmer wrapperDim;

	/**
	 * The Timer may be null; the timer paths then print a stack trace and no repeats run.
	 */
	public CFDimmerControl(String appType, int appId, Timer t, WrapperDimmer wrapperDim) {
		super(appType, appId);
		timer = t;
		this.wrapperDim = wrapperDim;
	}

	/**
	 * fetch configuration items
	 */
	@Override
	public void init() {
		debug("CONFIGURATION UPDATED for dimmer: " + this); //$NON-NLS-1$
		// Must run before the reads below, since the range and switch values are taken from fields
		// the wrapper prepares here.
		wrapperDim.initDimmerConfiguration();

		// Type and size are read before super.init(); getDimmerSize reads the type again on its
		// own.
		this.dtype = getDimType((byte) DIM_TYPE1);
		this.dimmerSize = getDimmerSize();

		super.init();
		this.edge = getByte(EDGE, (byte) 1);
		this.datatype = getByte("$DP2_DATATYPE", 2, 15, (byte) 5);

		this.decimalPlaces = getByte("$DP2_DEC_PLACES", (byte) 0);

		// Built by repeated multiplication, so 0 decimal places leaves 1 and 3 give 1000.
		this.decimalPlacesScale = 1;

		for (int i = 0; i < this.decimalPlaces; i++) {
			this.decimalPlacesScale *= 10;
		}

		this.minDisplay = wrapperDim.minDisplay;
		this.maxDisplay = wrapperDim.maxDisplay;

		// Reset to 1 so a START_STOP configuration, which reads no STEPWIDTH, still gets a
		// one-percent slider step.
		stepwidth = 1;
		stepTime = getByte(STEPTIME, (byte) 2);
		// isPB3 forces absolute step values, only datatype 5 lets the configuration pick the
		// reaction, and every other datatype also falls back to STEP_VALUE with stepwidth limited
		// to 1..20, default 1.
		if (isPB3()) {
			raiseReaction = RAISE_REACTION_STEP_VALUE;
			stepwidth = getByte(STEPWIDTH, 1, 20, (byte) 1);
		} else if (this.datatype == 5) { // 1 byte unsigned

			// Get and Set values of Raise Reaction, Raise Position
			raiseReaction = getByte(RAISE_REACTION, (byte) RAISE_REACTION_START_STOP);
			debug("RAISE_REACTION: " + raiseReaction); //$NON-NLS-1$
			if (raiseReaction == RAISE_REACTION_STEP_WISE) {
				// STEP_WISE widths are limited to 1..5 with default 4, since each unit halves the
				// step.
				stepwidth = getByte(STEPWIDTH, 1, 5, (byte) 4);
			}
			if (raiseReaction == RAISE_REACTION_STEP_VALUE) {
				stepwidth = getByte(STEPWIDTH, 1, 20, (byte) 1);
			}
		} else {
			raiseReaction = RAISE_REACTION_STEP_VALUE;
			stepwidth = getByte(STEPWIDTH, 1, 20, (byte) 1);
			debug("Default RAISE_REACTION for datatype not 1ByteUnsigned is: " + raiseReaction);
		}

		// For START_STOP and STEP_VALUE the stepwidth itself is taken as a percentage of the
		// display range.
		double gch = stepwidth;
		if (raiseReaction == RAISE_REACTION_STEP_WISE) {

			/*
			 * step wise: one step is 100 / 2^stepwidth percent of the range
			 */
			gch = 100 / Math.pow(2, stepwidth);
		}
		// Example: range 0..100 with STEP_WISE and stepwidth 4 gives gch = 100 / 16 = 6.25 and a
		// step of 6.25; STEP_VALUE with stepwidth 5 over 0..255 gives 12.75.
		sliderDecrement = (maxDisplay.doubleValue() - minDisplay.doubleValue()) * gch / 100;
		// An empty or inverted range, e.g. min 50 and max 50, yields 0 or less, so the step falls
		// back to 1 to keep every press moving.
		sliderDecrement = sliderDecrement > 0 ? sliderDecrement : 1;
		debug("slider stepValue:" + gch + " decrement: " + sliderDecrement);

		// createUIInstance passes true to setRaisePosition only for NORMAL.
		raisePosition = getByte(RAISE_POSITION, (byte) RAISE_POSITION_NORMAL);

		// state1Type is limited to HIDE..ICON with ICON as default, state2Type to HIDE..SHOW with
		// HIDE as default.
		state1Type = getByte(STATE1_TYPE, STATE1_HIDE, STATE1_ICON, STATE1_ICON);
		state2Type = getByte(STATE2_TYPE, STATE2_HIDE, STATE2_SHOW, STATE2_HIDE);

		textIcon = getByte(BUTTON_TEXT_ICON, TEXT);

		// Left and right buttons choose text or icon independently of each other and of the toggle
		// button's textIcon.
		textIconLeft = getByte(TEXT_ICON_MIN, TEXT);
		textIconRight = getByte(TEXT_ICON_MAX, TEXT);
	}

	/**
	 * Initialize all aspects that is common to all dimmer types.
	 */
	protected void initGeneral(KControlFrameGUI f) {
		// The cast requires every frame from initGUIComponent to be a KDimmerControl1.
		super.applyGeneralParams((KDimmerControl1) f);
	}

	/**
	 * Create a dimmer control and fill it with the information from the
	 * configuration. If you change something here, this will have effect to all
	 * dimmer types.
	 */
	@Override
	public PComponent createUIInstance() {
		KControlFrameGUI f = initGUIComponent(this.dtype, this.dimmerSize);
		// Added before configuring because the setters that follow, such as
		// activateToggleOnRisingEdge, setState1Text, setToggled and setValue, act on every frame
		// in this list rather than on f; adding it later would leave the new frame unconfigured.
		this.uiCrossRefs.addElement(f);

		initGeneral(f);
		// Initiate params the Toggle Button responds to..
		activateToggleOnRisingEdge(this.edge == 1);

		/* raise position for the buttons */
		getDimmer(f).setRaisePosition(this.raisePosition == RAISE_POSITION_NORMAL);

		// Only slider dimmers get the step, so the slider moves by the same sliderDecrement as the
		// buttons.
		if (getDimmer(f) instanceof KDimmerControl2) {
			((KDimmerControl2) getDimmer(f)).setStep(this.sliderDecrement);
		}

		/* init value1 and value2 and remember them in global variables */
		this.value1 = wrapperDim.value1;
		this.value2 = wrapperDim.value2;

		// the dimmer maybe sends feedback about on/off state on DP 3?
		this.feedback = getBoolean(STATE1_FEEDBACK, false);
		// With feedback the toggle is put in manual mode and follows DP3 in handleRequest instead
		// of following the value in updateState.
		if (this.feedback) {
			getDimmer(f).setToggleButtonManual(true);
		}

		// Each configured form maps to the widget codes 0, 2 and 4 passed to setState1Type; shown
		// forms start with the minimum label or icon, which updateState then replaces.
		switch (this.state1Type) {
		case STATE1_HIDE:
			setState1Type(0, f);
			break;
		case STATE1_TEXT:
			this.state1 = getLocalizedConfigProperty(STATE1_TEXT1);
			this.state2 = getLocalizedConfigProperty(STATE1_TEXT2);
			this.state3 = getLocalizedConfigProperty(STATE1_TEXT3);

			setState1Type(2, f);
			setState1Text(this.state1);
			break;
		case STATE1_ICON:
			this.icon1 = getStateImage(STATE1_ICON1, "CP_SD2_light-off");
			this.icon2 = getStateImage(STATE1_ICON2, "CP_SD2_light-on");
			this.icon3 = getStateImage(STATE1_ICON3, "CP_SD2_light-dim");

			setState1Type(4, f);
			setState1Icon(this.icon1);
			break;
		}

		// With SHOW the value text starts at minDisplay, formatted by round, with the configured
		// unit beside it.
		switch (this.state2Type) {
		case STATE2_HIDE:
			setState2Type(0, f);
			break;
		case STATE2_SHOW:
			setState2Type(1, f);
			setState2Text(this.minDisplay.doubleValue());
			setState2Unit(getString(STATE2_DISPLAY_UNIT, ""), f);
			break;
		}

		// Icon mode loads a normal and a disabled image from the same key and default name, since
		// the buttons are disabled at the range bounds.
		if (this.textIconLeft == TEXT) {
			String textLeft = getLocalizedConfigProperty(TEXT_MIN);
			getDimmer(f).setLeftButtonText(textLeft);
		} else {
			Image iconLeft = getButtonImage(ICON_MIN, "CP_CF_HCF_minus");
			Image iconLeftDisabled = getButtonImageDisabled(ICON_MIN, "CP_CF_HCF_minus"); //$NON-NLS-1$
			getDimmer(f).setLeftButtonIcon(iconLeft, iconLeftDisabled);
		}

		if (this.textIconRight == TEXT) {
			String textRight = getLocalizedConfigProperty(TEXT_MAX);
			getDimmer(f).setRightButtonText(textRight);
		} else {
			Image iconRight = getButtonImage(ICON_MAX, "CP_CF_HCF_plus");
			Image iconRightDisabled = getButtonImageDisabled(ICON_MAX, "CP_CF_HCF_plus"); //$NON-NLS-1$
			getDimmer(f).setRightButtonIcon(iconRight, iconRightDisabled);
		}

		if (this.textIcon == TEXT) {
			this.btnOff = getLocalizedConfigProperty(BUTTON_TEXT_STATE1);
			this.btnOn = getLocalizedConfigProperty(BUTTON_TEXT_STATE2);

			setToggleTextNormal(this.btnOff, f);
			setToggleTextToggled(this.btnOn, f);
		} else {
			setToggleIconNormal(// $NON-NLS-1$
					getButtonImage(BUTTON_ICON_STATE1, "CP_CF_HCF_switch-off"), // $NON-NLS-1$
					getButtonImageDisabled(BUTTON_ICON_STATE1, "CP_CF_HCF_switch-off"), f);
			setToggleIconToggled(// $NON-NLS-1$
					getButtonImage(BUTTON_ICON_STATE2, "CP_CF_HCF_switch-on"), // $NON-NLS-1$
					getButtonImageDisabled(BUTTON_ICON_STATE2, "CP_CF_HCF_switch-on"), f);
		}

		// Type 3 shows the bounds as text at the slider ends; the string comes from the Number's
		// own toString, so a Double bound of 100 shows as "100.0".
		if (this.dtype >= DIM_TYPE3) {
			((KDimmerControl3) (Object) getDimmer(f)).setLeftText("" + this.minDisplay);
			((KDimmerControl3) (Object) getDimmer(f)).setRightText("" + this.maxDisplay);
		}

		// Set Range of the Slider
		if (getDimmer(f) instanceof KDimmerControl2) {
			((KDimmerControl2) getDimmer(f)).setDoubleRange(this.minDisplay.doubleValue(),
					this.maxDisplay.doubleValue());
		}

		// update the value in the midle
		Number value = (Number) getDataPointValue(DP2);
		debug("DP2 value: " + value); //$NON-NLS-1$
		// Without a DP2 value, DP0 decides: no DP0, or DP0 equal to value1 (off), starts at
		// minDisplay, and any other DP0 starts at maxDisplay.
		if (value == null) {
			Boolean switchingDP = (Boolean) getDataPointValue(DP0);
			debug("DP0 value: " + switchingDP); //$NON-NLS-1$
			if (switchingDP == null) {
				debug("no DP2 and no DP0, use minimum value as initial");
				value = this.minDisplay;
			} else if (switchingDP.booleanValue() == value1.booleanValue()) {
				debug("no DP2 but DP0==Value1, use minimum value as initial");
				value = this.minDisplay;
			} else {
				debug("no DP2 but DP0==Value2, use maximum value as initial");
				value = this.maxDisplay;
			}
		}
		// Passing true also positions the slider and sets the min/max buttons for this value.
		updateState(value.doubleValue(), true);
		debug("(init)*******value " + value); //$NON-NLS-1$

		// feedback state
		if (this.feedback) {
			// A missing DP3 value is treated as off.
			Boolean initialFeedbackStatus = (Boolean) getDataPointValue(DP3, Boolean.FALSE);
			debug("initial feedbackStatus: " + initialFeedbackStatus + " for " + this); //$NON-NLS-1$ //$NON-NLS-2$
			handleRequest(DP3, initialFeedbackStatus);
		}
		// DP4 defaults to enabled; only disabling is applied, since updateState has already
		// refreshed the enabled view.
		boolean enabled = ((Boolean) getDataPointValue(DP4, Boolean.TRUE)).booleanValue();
		if (!enabled) {
			setEnabled(enabled);
		}
		// The listener is added last, so no user action reaches this object before the frame is
		// fully configured.
		addListener(f);
		return f;
	}

	/**
	 * Returns false here; when true, init always uses STEP_VALUE and getState leaves out DP1.
	 */
	protected boolean isPB3() {
		return false;
	}

	@Override
	public void dispose() {
		super.dispose();
		killTimer();
	}

	/**
	 * Synchronized with checkStep and the DTimer callback, so a repeat step in progress finishes
	 * before removal and later callbacks see null.
	 */
	private synchronized void killTimer() {
		if (this.dtimer != null) {
			if (this.timer != null) {
				this.timer.removeListener(this.dtimer, 0);
			} else {
				new Exception("Timer service not available").printStackTrace(); // $NON-NLS-1$
			}
			this.dtimer = null;
		}
	}

	/**
	 * Do one decrement or increment step. In case of a long press, start a
	 * timer that repeats the step.
	 * 
	 * @param startTimer
	 *            whether or not to start timer - in case of a long press, start
	 *            the timer, otherwise not
	 */
	public synchronized void checkStep(KAction action, boolean startTimer) {
		// Action type 0 is the decrement button and 1 the increment button; other types do nothing
		// here.
		debug("DIMMER STEP ACTION, " + action + " startTimer=" + startTimer);
		switch (action.getActionType()) {
		case 0: // decrement button
			// START_STOP sends a start with step code 1; the matching stop comes from checkStop on
			// release.
			if (this.raiseReaction == RAISE_REACTION_START_STOP) {
				Object dim = new DPDimming(false, (byte) 1);
				sendRequest(DP1, dim);
			}
			// STEP_WISE sends the relative code stepwidth + 1 on DP1, e.g. 4 sends 5, and slider
			// dimmers move their local state by sliderDecrement themselves since no absolute value
			// is sent.
			if (this.raiseReaction == RAISE_REACTION_STEP_WISE) {
				debug("..stepwidth --> " + this.stepwidth);
				Object dim = new DPDimming(false, (byte) (this.stepwidth + 1));
				if (this.dtype >= DIM_TYPE2) {
					updateState(getLastValue() - this.sliderDecrement, true);
				}
				sendRequest(DP1, dim);
			} else if (this.raiseReaction == RAISE_REACTION_STEP_VALUE) {
				// The target is based on the last slider value, e.g. 40 with a step of 6.25 sends
				// 33.75; sendSliderValue clamps it at minDisplay.
				sendSliderValue(getLastValue() - this.sliderDecrement, true);
			}

			// The repeat is armed only for long presses and only while the value after this step
			// is still above the minimum; reaching it already killed the timer through
			// enableMinButton.
			if ((this.raiseReaction != RAISE_REACTION_START_STOP) && startTimer && (this.currentValue > this.minDisplay.doubleValue())) {
				updateTimer(action);
			}
			break;
		case 1: // increment button
			if (this.raiseReaction == RAISE_REACTION_START_STOP) {
				Object dim = new DPDimming(true, (byte) 1);
				sendRequest(DP1, dim);
			}
			if (this.raiseReaction == RAISE_REACTION_STEP_WISE) {
				debug("..stepwidth --> " + this.stepwidth);
				Object dim = new DPDimming(true, (byte) (this.stepwidth + 1));
				if (this.dtype >= DIM_TYPE2) {
					updateState(getLastValue() + this.sliderDecrement, true);
				}
				sendRequest(DP1, dim);
			} else if (this.raiseReaction == RAISE_REACTION_STEP_VALUE) {
				debug("..stepwidth --> " + this.stepwidth);
				sendSliderValue(getLastValue() + this.sliderDecrement, true);
			}
			// Mirror of the decrement case, ending repeats once the value reaches maxDisplay.
			if ((this.raiseReaction != RAISE_REACTION_START_STOP) && startTimer && (this.currentValue < this.maxDisplay.doubleValue())) {
				updateTimer(action);
			}
			break;

		}
	}

	/**
	 * Called on press; for edge 1 checkToggleEvent sends the DP0 on/off value now, for edge 2 it
	 * waits for the release.
	 */
	public void risingEdge(KAction action) {
		debug("DIMMER RISING EDGE, edge=" + this.edge + ", action: " + action + ", raiseReaction: " + this.raiseReaction);

		Object source = action.getSource();
		int actionType = action.getActionType();
		checkToggleEvent(actionType, true);

		// Only START_STOP acts on press; the step modes wait for the release or a long press.
		if (this.raiseReaction == RAISE_REACTION_START_STOP) {
			checkStep(action, false);
		}
		switch (actionType) {
		// A slider action (type 4) sends the slider's own value, clamped, as an absolute DP2
		// value.
		case 4: // slider
			sendSliderValue(getValue(source), true);
			break;
		}

	}

	/**
	 * Fires when a press is held; in step modes it sends the first step and arms DTimer to repeat
	 * it.
	 */
	public void longPress(KAction action) {
		debug("DIMMER PRESSED LONG, edge=" + this.edge + " on " + action.getActionType() + ", thread " + Thread.currentThread());
		if (this.raiseReaction != RAISE_REACTION_START_STOP) {
			checkStep(action, true);
		}
	}

	public void releasedLong(KAction action) {
		debug("DIMMER RELEASED LONG, edge=" + this.edge + " on " + action.getActionType() + ", thread " + Thread.currentThread());
		int actionType = action.getActionType();

		// Only the step buttons own a repeat timer, so only their release stops it.
		if ((actionType == 0) || (actionType == 1)) {
			killTimer();
		}
		checkStop(actionType);
		checkToggleEvent(actionType, false);
	}

	/**
	 * In step modes a short press gives exactly one step without a timer; in START_STOP the
	 * release ends the dimming started on press.
	 */
	public void releasedShort(KAction action) {
		debug("DIMMER RELEASED SHORT, edge=" + this.edge + " on " + action.getActionType());
		int actionType = action.getActionType();
		if (this.raiseReaction != RAISE_REACTION_START_STOP) {
			checkStep(action, false);
		}
		checkStop(actionType);
		checkToggleEvent(actionType, false);
	}

	private void checkStop(int actionType) {
		// releasing up/down sends STOP, only for the start/stop mechanism
		if (((actionType == 0) || (actionType == 1)) && (this.raiseReaction == RAISE_REACTION_START_STOP)) {
			// Step code 0 with the button's direction ends a START_STOP dimming run.
			Object dim = new DPDimming(actionType == 1, (byte) 0);
			sendRequest(DP1, dim);
		}
	}

	/**
	 * Edge 1 acts on press and edge 2 on release; any other edge value never sends DP0. The
	 * wrapper is told the same value that is sent.
	 */
	private void checkToggleEvent(int actionType, boolean risingEdge) {

		// check, if we send DP0 - must be trigger on the correct edge
		if (((this.edge == 1) && risingEdge) || ((this.edge == 2) && !risingEdge)) {
			/* send value, e.g. on/off */
			switch (actionType) {
			case 2: // toggle switched on
				debug(">>> (1) ACTTION ON");
				sendRequest(DP0, this.value2);
				wrapperDim.handleDP0(this.value2);
				break;
			case 3: // toggle switched off
				debug(">>> (1) ACTTION OFF");
				sendRequest(DP0, this.value1);
				wrapperDim.handleDP0(this.value1);
				break;
			}
		}
	}

	/**
	 * handle DP2
	 * 
	 * @param data
	 */
	void handleDP2(Object data) {
		// Any Number subtype is accepted; the value becomes the displayed state, slider included.
		double newValue = ((Number) data).doubleValue();
		debug("  Value: " + newValue); //$NON-NLS-1$
		updateState(newValue, true);
	}

	/**
	 * DP1 and unknown ids are only logged, and DP3 is used only when feedback is configured.
	 */
	public void handleRequest(int dpId, Object data) {
		if (isDebugOn()) {
			debug("Handle request DP: " + dpId + "=" + data);
		}
		if (dpId == DP2) {
			handleDP2(data);
		} else if (dpId == DP3 && this.feedback) {
			boolean on = ((Boolean) data).booleanValue();
			debug("  feedback : " + on); //$NON-NLS-1$
			// With feedback, on shows the toggle untoggled with the maximum label or icon, off
			// shows it toggled with the minimum one; this mode has no in-between label.
			if (on) {
				setToggled(false);
			} else {
				setToggled(true);
			}
			if (this.state1Type == STATE1_TEXT) {
				if (on) {
					setState1Text(this.state2);
				} else {
					setState1Text(this.state1);
				}
			} else if (this.state1Type == STATE1_ICON) {
				if (on) {
					setState1Icon(this.icon2);
				} else {
					setState1Icon(this.icon1);
				}
			}
		} else if (dpId == DP0) {
			// An external DP0 value goes only to the wrapper; the view here follows DP2 or DP3.
			wrapperDim.handleDP0(data);
		} else if (dpId == DP4) {
			setEnabled(((Boolean) data).booleanValue());
		} else {
			debug("Ignore handling datapoint ID " + dpId);
		}
	}

	/**
	 * en- disable the dimmer
	 * 
	 * @param enabled
	 *            if <code>true</code> then the dimmer will be enabled; the
	 *            dimmer will be disabled if the param is <code>false</code>
	 */
	protected void setEnabled(boolean enabled) {
		debug("  enable: " + enabled); //$NON-NLS-1$
		for (int i = this.uiCrossRefs.size() - 1; i >= 0; i--) {
			KControlFrameGUI f = (KControlFrameGUI) this.uiCrossRefs.elementAt(i);
			((KControlFrameGUI) getDimmer(f)).setEnabled(enabled);
		}
		// Re-enabling runs updateState again because the bound checks must win over a blanket
		// enable: at the minimum the decrement button stays disabled.
		if (enabled) {
			// refresh the displayed state without moving the slider
			updateState(this.currentValue, false);
		}
	}

	protected void updateTimer(KAction action) {
		// need a new timer?
		if ((this.dtimer != null) && (action != this.dtimer.action)) {
			if (this.timer != null) {
				this.timer.removeListener(this.dtimer, 0);
			} else {
				new Exception("Timer service not available").printStackTrace(); // $NON-NLS-1$
			}
			this.dtimer = null;
		}

		debug("!! START WITH TIMER: " + this.stepTime);
		// stepTime 0 turns repeating off; the step already sent stays a single step.
		if (this.stepTime == 0) {
			return;
		}
		// An existing timer for the same action is kept, so re-arming from each repeat step adds
		// no listeners. Example: stepTime 2 repeats every 500 ms.
		if (this.dtimer == null) { // need a new timer
			this.dtimer = new DTimer(action);
			if (this.timer != null) {
				// repeat every stepTime * 250 ms
				this.timer.addNotifyListener(this.dtimer, 5, 1, this.stepTime * 250, 0);
			} else {
				new Exception("Timer service not available").printStackTrace(); // $NON-NLS-1$
			}
		}
	}

	/**
	 * Clamps before updating and sending, e.g. range 0..100 and 103 sends 100.0 as a Double on
	 * DP2.
	 */
	protected void sendSliderValue(double newSliderValue, boolean updateSlider) {
		debug("SLIDER VALUE: " + newSliderValue);
		double sliderValue = newSliderValue;
		if (sliderValue < this.minDisplay.doubleValue()) {
			sliderValue = this.minDisplay.doubleValue();
		}
		if (sliderValue > this.maxDisplay.doubleValue()) {
			sliderValue = this.maxDisplay.doubleValue();
		}
		updateState(sliderValue, updateSlider);
		sendRequest(DP2, new Double(sliderValue));
	}

	/**
	 * Steps in order: store the value, clamp for display, set the bound buttons, labels and value
	 * text, then optionally the slider.
	 */
	protected void updateState(double displayValue, boolean updateSlider) {
		double newValue = displayValue;
		// currentValue keeps the value as passed, before clamping, and is mirrored into the
		// wrapper.
		this.currentValue = newValue;
		wrapperDim.currentValue = this.currentValue;
		debug(">>> UpdateState : " + newValue);
		// Reaching a bound disables that button, which also stops any repeat timer.
		if (newValue <= this.minDisplay.doubleValue()) {
			debug("MIN VALUE: " + newValue);
			newValue = this.minDisplay.doubleValue();
			enableMinButton(false);
		} else {
			enableMinButton(true);
		}
		if (newValue >= this.maxDisplay.doubleValue()) {
			newValue = this.maxDisplay.doubleValue();
			enableMaxButton(false);
		} else {
			enableMaxButton(true);
		}
		// without feedback the on/off state follows the value
		if (!this.feedback) {
			// Without feedback the toggle shows toggled exactly when the value is at or below the
			// minimum.
			if (newValue <= this.minDisplay.doubleValue()) {
				setToggled(true);
			} else {
				setToggled(false);
			}
			// Exact minimum gives state1 or icon1, exact maximum state2 or icon2, strictly between
			// state3 or icon3; the clamp above makes one of the three match.
			if (this.state1Type == STATE1_TEXT) {
				debug(">>> SetText");
				if (newValue == this.minDisplay.doubleValue()) {
					setState1Text(this.state1);
				} else if (newValue == this.maxDisplay.doubleValue()) {
					setState1Text(this.state2);
				} else if (newValue > this.minDisplay.doubleValue() && newValue < this.maxDisplay.doubleValue()) {
					setState1Text(this.state3);
				}
			} else if (this.state1Type == STATE1_ICON) {
				debug(">>> SetIcon");
				if (newValue == this.minDisplay.doubleValue()) {
					setState1Icon(this.icon1);
				} else if (newValue == this.maxDisplay.doubleValue()) {
					setState1Icon(this.icon2);
				} else if (newValue > this.minDisplay.doubleValue() && newValue < this.maxDisplay.doubleValue()) {
					setState1Icon(this.icon3);
				}
			}
		}
		if (this.state2Type == STATE2_SHOW) {
			setState2Text(newValue);
		}
		// setValue also stores sliderValue, the base getLastValue gives the next step, so passing
		// false leaves that base unchanged.
		if (updateSlider) {
			setValue(newValue);
			debug(">>> SetSliderValue");
		}
	}

	protected void enableMaxButton(boolean enabled) {
		for (int i = this.uiCrossRefs.size() - 1; i >= 0; i--) {
			KControlFrameGUI f = (KControlFrameGUI) this.uiCrossRefs.elementAt(i);
			// Type 1 views keep both buttons enabled even at the bounds, but the timer is still
			// killed whenever a bound is reached.
			getDimmer(f).enableMaxButton(enabled || this.dtype == DIM_TYPE1);
		}
		if (!enabled) {
			killTimer();
		}
	}

	protected void enableMinButton(boolean enabled) {
		for (int i = this.uiCrossRefs.size() - 1; i >= 0; i--) {
			KControlFrameGUI f = (KControlFrameGUI) this.uiCrossRefs.elementAt(i);
			getDimmer(f).enableMinButton(enabled || this.dtype == DIM_TYPE1);
		}
		if (!enabled) {
			killTimer();
		}
	}

	/**
	 * Repeat listener bound to the action of the long press that armed it.
	 */
	class DTimer implements TimerListener {
		KAction action;

		public DTimer(KAction action) {
			this.action = action;
		}

		public void timer(int event) {
			debug("TIMER ACTION: " + event);
			// Lock shared with checkStep and killTimer; the null check drops callbacks that arrive
			// after a release or after a bound was reached.
			synchronized (CFDimmerControl.this) {
			if (CFDimmerControl.this.dtimer != null) {
				Thread th = Thread.currentThread();
				String oldName = th.getName();
				// The thread is renamed only for the duration of the step and restored afterwards.
				th.setName(oldName + " fastKNX LongPressAction" + " Dimmer id:" + CFDimmerControl.this.id);
				// Passing true re-arms updateTimer, which keeps this same DTimer since the action
				// matches.
				checkStep(this.action, true);
				th.setName(oldName);
			} else {
				debug("IGNORE EVENTS AFTER USER ACTIONS FINISHED");
			}
			}
		}
	}

	public KControlFrameGUI initGUIComponent(final int dimType, final int initFrameSize) {
		KControlFrameGUI f;
		switch (dimType) {
		case DIM_TYPE1:
			f = new KDimmerControl1(initFrameSize);
			break;
		case DIM_TYPE2:
			f = new KDimmerControl2(initFrameSize);
			break;
		case DIM_TYPE3:
			f = new KDimmerControl3(initFrameSize);
			break;
		// Unknown types fall back to a slider dimmer at the default frame size.
		default:

			f = new KDimmerControl2(DEFAULT_FRAME_SIZE);
		}
		return f;
	}

	public void addListener(KControlFrameGUI f) {
		if (f instanceof KDimmerControl1) {
			((KDimmerControl1) f).addActionListener(this);
		}
	}

	/**
	 * The event source must be a KDimmerControl2, which only slider actions provide.
	 */
	public double getValue(Object eventSource) {
		return ((KDimmerControl2) eventSource).getValue();
	}

	public double getLastValue() {
		return this.sliderValue;
	}

	public void setValue(double newValue) {
		this.sliderValue = newValue;
		if (this.dtype >= DIM_TYPE2) {
			for (int i = this.uiCrossRefs.size() - 1; i >= 0; i--) {
				// For types 2 and 3 every frame is cast to KDimmerControl2, so type 3 frames must
				// be slider dimmers too.
				KDimmerControl2 c = (KDimmerControl2) this.uiCrossRefs.elementAt(i);
				c.setValue(newValue);
			}
		}
		debug("Dimmer: setValue: " + newValue);
		enableMinButton(newValue > this.minDisplay.doubleValue());
		enableMaxButton(newValue < this.maxDisplay.doubleValue());
	}

	protected KDimmerControl1 getDimmer(KControlFrameGUI f) {
		return (KDimmerControl1) f;
	}

	// Get the Dimmer Size As per the Dimmer Type selected
	public int getDimmerSize() {
		// Type 1 sizes are 1..2; other types shift the same setting to 2..3, e.g. setting 2 gives
		// size 3.
		if (getDimType((byte) DIM_TYPE1) == 1) {
			return getByte("CTRL_FRAME_SIZE", 1, 2, (byte) 1);
		} else {
			return getByte("CTRL_FRAME_SIZE", 1, 2, (byte) 1) + 1;
		}
	}

	public byte getDimType(byte dimType) {
		// Clamped to 1..3, with dimType as the default.
		return getByte("PB_DIM_TYPE", DIM_TYPE1, DIM_TYPE3, dimType);
	}

	public void setState1Type(int type, KControlFrameGUI f) {
		((KDimmerControl1) f).setState1Type(type);
	}

	public void setState1Text(String state1) {
		for (int i = this.uiCrossRefs.size() - 1; i >= 0; i--) {
			KDimmerControl1 f = (KDimmerControl1) this.uiCrossRefs.elementAt(i);
			f.setState1Text(state1);
		}
	}

	public void setState1Icon(Image icon1) {
		for (int i = this.uiCrossRefs.size() - 1; i >= 0; i--) {
			KDimmerControl1 f = (KDimmerControl1) this.uiCrossRefs.elementAt(i);
			f.setState1Icon(icon1);
		}
	}

	public void setState2Type(int type, KControlFrameGUI f) {
		((KDimmerControl1) f).setState2Type(type);
	}

	public void setState2Text(double value) {
		setState2Text(round(value));
	}

	// truncates the value to the configured number of decimal places
	private String round(double temp) {
		// With no decimals the value is rounded to the nearest integer, 12.5 giving "13"; with
		// decimals it is truncated toward zero, e.g. 2 places turn 12.349 into 1234 and "12.34",
		// and -1.239 into "-1.23".
		if (this.decimalPlaces == 0) {
			return String.valueOf(Math.round(temp));
		} else {
			int intTemp = (int) (temp * this.decimalPlacesScale);
			temp = intTemp / ((double) this.decimalPlacesScale);

			debug("converting Dimm: " + intTemp + "=" + temp);
			return "" + temp;
		}
	}

	public void setState2Text(String text) {
		for (int i = this.uiCrossRefs.size() - 1; i >= 0; i--) {
			KDimmerControl1 f = (KDimmerControl1) this.uiCrossRefs.elementAt(i);
			f.setState2Text(text);
		}
	}

	public void setState2Unit(String unit, KControlFrameGUI f) {
		((KDimmerControl1) f).setState2Unit(unit);
	}

	public void activateToggleOnRisingEdge(boolean risingEdge) {
		for (int i = this.uiCrossRefs.size() - 1; i >= 0; i--) {
			KDimmerControl1 f = (KDimmerControl1) this.uiCrossRefs.elementAt(i);
			f.activateToggleOnRisingEdge(risingEdge);
		}
	}

	public void setToggleTextNormal(String text, KControlFrameGUI f) {
		((KDimmerControl1) f).setToggleTextNormal(text);
	}

	public void setToggleTextToggled(String text, KControlFrameGUI f) {
		((KDimmerControl1) f).setToggleTextToggled(text);
	}

	public void setToggleIconNormal(Image icon, Image disabledImage, KControlFrameGUI f) {
		((KDimmerControl1) f).setToggleIconNormal(icon, disabledImage);
	}

	public void setToggleIconToggled(Image icon, Image disabledImage, KControlFrameGUI f) {
		((KDimmerControl1) f).setToggleIconToggled(icon, disabledImage);
	}

	public void setToggled(boolean isToggled) {
		for (int i = this.uiCrossRefs.size() - 1; i >= 0; i--) {
			KControlFrameGUI f = (KControlFrameGUI) this.uiCrossRefs.elementAt(i);
			((KDimmerControl1) f).setToggled(isToggled);
		}
	}

	/**
	 * @return the state for this frame at "right-now"
	 */
	public StateNode getState() {

		StateNode n = new StateNode();
		n.setName("CP-DIM");
		/*
		 * I use the first control frame only we can store/svae only one state,
		 * not 2 at the same time
		 */
		KControlFrameGUI f = (KControlFrameGUI) this.uiCrossRefs.elementAt(0);
		// Requires createUIInstance to have run at least once, since only the first frame is read.
		KDimmerControl1 df = getDimmer(f);

		n.setProperty("@DS_HEADLINE_TEXT", f.getHeadlineText());
		if (this.textIconLeft == TEXT) {
			n.setProperty("@DS_LEFTB_TEXT", df.getLeftButtonText());
		} else {
			n.setProperty("@DS_LEFTB_ICON", getImagePath(df.getLeftButtonIcon()));
		}
		if (this.textIconRight == TEXT) {
			n.setProperty("@DS_RIGHTB_TEXT", df.getRightButtonText());
		} else {
			n.setProperty("@DS_RIGHTB_ICON", getImagePath(df.getRightButtonIcon()));
		}
		if (this.textIcon == TEXT) {
			if (df.isToggled()) {
				n.setProperty("@DS_BUTTON_TEXT", df.getToggleTextToggled());
			} else {
				n.setProperty("@DS_BUTTON_TEXT", df.getToggleTextNormal());
			}
		} else {
			n.setProperty("@DS_BUTTON_ICON", getImagePath(df.getToggleButtonIcon()));
		}

		// Centers of the toggle, left and right buttons are stored as coordinate pairs.
		Rectangle r = df.getButtonBounds();
		Point p = getButtonCenter(df, r);
		n.setProperty("@DS_BUTTONX", new Integer(p.x));
		n.setProperty("@DS_BUTTONY", new Integer(p.y));

		r = df.getLeftButtonBounds();
		p = getButtonCenter(df, r);
		n.setProperty("@DS_LEFTBX", new Integer(p.x));
		n.setProperty("@DS_LEFTBY", new Integer(p.y));

		r = df.getRightButtonBounds();
		p = getButtonCenter(df, r);
		n.setProperty("@DS_RIGHTBX", new Integer(p.x));
		n.setProperty("@DS_RIGHTBY", new Integer(p.y));

		// Any type but TEXT, HIDE included, stores the state1 icon path.
		if (this.state1Type == STATE1_TEXT) {
			n.setProperty("@DS_STATE1_TEXT", df.getState1Text());
		} else {
			n.setProperty("@DS_STATE1_ICON", getImagePath(df.getState1Icon()));
		}
		if (this.state2Type == STATE2_SHOW) {
			n.setProperty("@DS_STATE2_TEXT", df.getState2Text());
		}

		// sliders for dim controls, start, end, and adjustable value
		if (df instanceof KDimmerControl2) {
			KDimmerControl2 df2 = (KDimmerControl2) df;
			Rectangle b = df2.getSliderBounds();
			// Slider ends and thumb center are converted from dimmer coordinates to current
			// desktop coordinates.
			PComponent d = Env.getShared().getCurrentDesktop();
			Point topLeft = PGUIUtilities.convertPoint(df2, b.x, b.y, d);
			n.setProperty("@DS_LEFT_SLIDERX", new Integer(topLeft.x));
			n.setProperty("@DS_LEFT_SLIDERY", new Integer(topLeft.y));

			Point p1 = new Point(b.x + b.width, b.y + b.height);
			Point bottomRight = PGUIUtilities.convertPoint(df2, p1, (Focusable) d);
			n.setProperty("@DS_RIGHT_SLIDERX", new Integer(bottomRight.x));
			n.setProperty("@DS_RIGHT_SLIDERY", new Integer(bottomRight.y));

			Point center = df2.getThumbCenter();
			Point centerAbs = PGUIUtilities.convertPoint(df2, center, (Focusable) d);
			n.setProperty("@DS_ANCHOR_X", new Integer(centerAbs.x));
			n.setProperty("@DS_ANCHOR_Y", new Integer(centerAbs.y));
		}

		// min and max text, for dim3 controls
		if (this.dtype == 3) {
			KDimmerControl3 df3 = (KDimmerControl3) (Object) df;
			n.setProperty("@DS_DISP_MIN_TEXT", df3.getLeftText());
			n.setProperty("@DS_DISP_MAX_TEXT", df3.getRightText());
		}

		StateNode dp = new StateNode();
		n.addChild(dp);
		dp.setName("DATA_POINTS");
		// Raw bytes of DP0..DP4; missing values are left out, and DP1 is skipped when isPB3 is
		// true.
		for (int i = 0; i < 5; i++) {
			if (i != DP1 || !isPB3()) {
				byte[] v = getDataPointRawValue(i);
				if (v != null) {
					dp.setProperty("@DS_VALUE" + i, v);
				}
			}
		}
		return n;
	}

}
