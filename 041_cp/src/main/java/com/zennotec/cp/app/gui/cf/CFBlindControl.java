/*
 * Drives a blind control frame: it builds a KBlindControl widget from configuration, turns button
 * gestures into boolean commands on data points DP0 and DP1, and shows incoming values on DP2 to
 * DP6 as wind alarm, enablement and state text or icons. init sets frameSize and frameType, and
 * createUIInstance builds the widget from them. createUIInstance then registers the widget in
 * uiCrossRefs and replays the current data point values through handleRequest, so the display
 * matches the stored values from the start. Each gesture handler first updates the local widgets
 * through handleRequest and then sends the same value with sendRequest. Fields such as windAlarm,
 * enabledDP6 and the remembered DP4/DP5 bits live on the controller, so every widget in
 * uiCrossRefs shares them, and getState writes the first widget's display and the raw data point
 * values into a StateNode.
 */
package com.zennotec.cp.app.gui.cf;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.KControlFrame;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.control.KBlindControl;
import com.zennotec.cp.app.gui.control.KControlFrameGUI;
import com.zennotec.cp.app.gui.control.KDimmerControl1;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;

/**
 * Controller for the Blind frame of the CarbonFlat. 
 */
public class CFBlindControl extends CFControlFrame {

	/**
	 * Data point indices used by the handlers and getState. DP0 carries long-press and rising-edge
	 * commands, DP1 short-release and falling-edge commands, DP2 the wind alarm, DP3 the one-byte
	 * position, DP4 and DP5 the bit feedback, and DP6 the enable flag. handleRequest rejects any
	 * index above DP6.
	 */
	private static final int DP0 = 0;
	private static final int DP1 = 1;
	private static final int DP2 = 2;
	private static final int DP3 = 3;
	private static final int DP4 = 4;
	private static final int DP5 = 5;
	private static final int DP6 = 6;

	// config properties
	protected static final String CTRL_FRAME_SIZE = "CTRL_FRAME_SIZE";
	protected static final String CTRL_FRAME_TYPE = "CTRL_FRAME_TYPE";
 	/**
 	 * Frame types are read from CTRL_FRAME_TYPE in the range 1..3. Only TYPE_3_BUTTONS shows a
 	 * STOP button, and only TYPE_2_BUTTONS_EDGE reacts to rising edges.
 	 */
 	private static final byte TYPE_2_BUTTONS = 1;
	private static final byte TYPE_2_BUTTONS_EDGE = 2;
	private static final byte TYPE_3_BUTTONS = 3;
	protected static final String BUTTON_TEXT_ICON = "BUTTON_TEXT_ICON";
	protected static final String BUTTON_TEXT_STATIC = "BUTTON_TEXT_STATIC";
	protected static final String BUTTON_ICON_STATIC = "BUTTON_ICON_STATIC";
	protected static final String TEXT_ICON_UP = "TEXT_ICON_UP";
	protected static final String BUTTONTEXT_UP = "BUTTONTEXT_UP";
	protected static final String ICON_UP = "ICON_UP";
	protected static final String TEXT_ICON_DOWN = "TEXT_ICON_DOWN";
	protected static final String BUTTONTEXT_DOWN = "BUTTONTEXT_DOWN";
	protected static final String ICON_DOWN = "ICON_DOWN";
	/**
	 * TEXT and ICON choose how a button is drawn. createUIInstance maps them to widget data type 2
	 * for text and 4 for icon.
	 */
	protected static final byte TEXT = 1;
	protected static final byte ICON = 2;
	protected static final byte STATE1_TYPE_HIDE = 1;
	protected static final byte STATE1_TYPE_TEXT = 2;
	protected static final byte STATE1_TYPE_ICON = 3;
	protected static final byte FEEDBACK_TYPE_1BIT = 1;
	protected static final byte FEEDBACK_TYPE_2x1B = 2;
	protected static final byte FEEDBACK_TYPE_1BYTE = 3;
	protected static final byte STATE2_TYPE_HIDE = 1;
	protected static final byte STATE2_TYPE_SHOW = 2;
	protected static final byte VALUE_FORMAT_255 = 1;
	protected static final byte VALUE_FORMAT_PERCENTS = 2;
	private static final String RAISE_POSITION = "RAISE_POSITION";
	/**
	 * setRaisePosition receives true for RAISE_POSITION_NORMAL and false for any other configured
	 * value.
	 */
	protected static final int RAISE_POSITION_INVERTED = 1;
	protected static final int RAISE_POSITION_NORMAL = 2;
	private int raisePosition = RAISE_POSITION_NORMAL;

	// type of the frame - 2 buttons, 2buttons edge, 3buttons
	private byte frameType = TYPE_2_BUTTONS;
	// texts / icons for the first state display
	protected String state1_text1 = "Open";
	protected String state1_text2 = "Closed";
	protected String state1_text3 = "Interm";
	protected Image state1_icon1;
	protected Image state1_icon2;
	protected Image state1_icon3;

	// type of the STATE1 display (hidden, text, icon)
	private byte state1Type;
	// type of the STATE2 display (hidden, position in % or number)
	private byte state2Type;
	// whether the state1 is visualized in dependence on feedback
	private boolean state1FeedbackTriggered;
	// type of the feedback (1 bit, 2x1bit, 1 byte)
	private byte feedbackType;
	// format of the value returned by the blinds (decimal 0..255 or % )
	private byte valueFormat;

	// minimal and maximal value for the position of the blinds
	private int valueMin = 0;
	/**
	 * In 0..255 format the bounds come from VALUE_MIN/VALUE_MAX, defaulting to 0/255. In percent
	 * format they come from DISPLAY_MIN/DISPLAY_MAX, defaulting to 0/100. handleRequest compares a
	 * DP3 position against them only for equality.
	 */
	private int valueMax = 100;
	// last received values of DP4, DP5
	private boolean lastDP4Value;
	/**
	 * Both bits are kept between calls because in 2x1-bit mode each call carries only one of them.
	 * The pair decides the state: (true,false) gives state 1, (false,true) state 2, (false,false)
	 * state 3, and both true state 4, which clears the display.
	 */
	private boolean lastDP5Value;

	// how are the STOP, UP and DOWN buttons displayed (icon or text)
	private byte staticTextIcon;
	private byte textIconLeft;
	private byte textIconRight;

	// wind alarm active, blinds operation disabled?
	private boolean enabledDP6 = true;
	/**
	 * Widgets are enabled only when there is no wind alarm and DP6 is true. The DP2 and DP6
	 * handlers both recompute this same expression, so neither flag overrides the other.
	 */
	private boolean windAlarm = false;

	// state (1 to 4) displayed at the moment
	private int shownState;

	public CFBlindControl(String appType, int appId) {
		super(appType, appId);
	}

	/**
	 * frameSize is limited to 1..2 with default 1, and frameType to 1..3 with default
	 * TYPE_2_BUTTONS. createUIInstance builds the widget from both values.
	 */
	public void init() {
		super.init();
		frameSize = getByte(CTRL_FRAME_SIZE, 1, 2, (byte) 1);
		frameType = getByte(CTRL_FRAME_TYPE, 1, 3, TYPE_2_BUTTONS);
		debug("  frameSize: " + frameSize);
	}

	/**
	 * Each call creates a new widget and adds it to uiCrossRefs, so the broadcasting handleRequest
	 * also updates it later. The order of work is: configure buttons, then state displays, then
	 * the alarm and enable flags, then replay the stored values. The action listener is added
	 * last, after configuration is complete.
	 */
	public PComponent createUIInstance() {
		KBlindControl blind = new KBlindControl(frameSize);
		uiCrossRefs.addElement(blind);
		applyGeneralParams(blind);

		blind.showStopButton(frameType == TYPE_3_BUTTONS);
		if (frameType == TYPE_3_BUTTONS) {
			staticTextIcon = getByte(BUTTON_TEXT_ICON, TEXT);
			if (staticTextIcon == TEXT) {
				blind.setToggleDataType(2);
				blind.setToggleTextStatic(this
						.getLocalizedConfigProperty(BUTTON_TEXT_STATIC));
			} else if (staticTextIcon == ICON) {
				blind.setToggleDataType(4);
				blind.setToggleIconStatic(getButtonImage(BUTTON_ICON_STATIC,
						"CP_CF_HCF_stop"),
						getButtonImageDisabled(BUTTON_ICON_STATIC,
								"CP_CF_HCF_stop"));
			}
		} else { // no STOP button: hide it and clear its icons
			// Without a STOP button, the toggle button is hidden and its icons are cleared, but
			// its data type is still set to icon.
			blind.hideToggleButton();
			blind.setToggleDataType(4);
			blind.setToggleIconStatic(null, null);
		}
		textIconLeft = getByte(TEXT_ICON_UP, TEXT);
		if (textIconLeft == TEXT) {
			blind.setButtonUpType(2);
			blind.setButtonUpText(this.getLocalizedConfigProperty(BUTTONTEXT_UP));
		} else if (textIconLeft == ICON) {
			blind.setButtonUpType(4);
			blind.setButtonUpIcon(getButtonImage(ICON_UP, "CP_CF_HCF_up"),
					getButtonImageDisabled(ICON_UP, "CP_CF_HCF_up"));
		}
		textIconRight = getByte(TEXT_ICON_DOWN, TEXT);
		if (textIconRight == TEXT) {
			blind.setButtonDownType(2);
			blind.setButtonDownText(this.getLocalizedConfigProperty(BUTTONTEXT_DOWN));
		} else if (textIconRight == ICON) {
			blind.setButtonDownType(4);
			blind.setButtonDownIcon(getButtonImage(ICON_DOWN, "CP_CF_HCF_down"),
					getButtonImageDisabled(ICON_DOWN, "CP_CF_HCF_down"));
		}
		// The value is read as a byte with default RAISE_POSITION_NORMAL and is then compared
		// against the int constant.
		raisePosition = getByte(RAISE_POSITION, (byte) RAISE_POSITION_NORMAL);
		((KDimmerControl1) blind).setRaisePosition(
				raisePosition == RAISE_POSITION_NORMAL ? true : false);

		// graphical representation of STATE1
		// e.g. > hidden, state text, state icon
		state1Type = getByte("STATE1_TYPE", STATE1_TYPE_HIDE, STATE1_TYPE_ICON, STATE1_TYPE_ICON);
		// STATE1_TYPE is limited to 1..3 and defaults to icon. The widget codes 0, 2 and 4 mean
		// hidden, text and icon. The first state (text1 or icon1) is shown until the replayed
		// values further down change it.
		switch (state1Type) {
		case STATE1_TYPE_HIDE: {
			((KDimmerControl1) blind).setState1Type(0);
			break;
		}
		case STATE1_TYPE_TEXT: {
			// The configured texts replace the built-in defaults only in text mode. In other modes
			// the defaults stay but are never displayed.
			state1_text1 = this.getLocalizedConfigProperty("STATE1_TEXT1");
			state1_text2 = this.getLocalizedConfigProperty("STATE1_TEXT2");
			state1_text3 = this.getLocalizedConfigProperty("STATE1_TEXT3");
			((KDimmerControl1) blind).setState1Type(2);
			blind.setState1Text(state1_text1);
			break;
		}
		case STATE1_TYPE_ICON: {
			state1_icon1 = getStateImage("STATE1_ICON1", "CP_SD2_blind-open");
			state1_icon2 = getStateImage("STATE1_ICON2", "CP_SD2_blind-closed");
			state1_icon3 = getStateImage("STATE1_ICON3", "CP_SD2_blind-half");
			((KDimmerControl1) blind).setState1Type(4);
			blind.setState1Icon(state1_icon1);
			break;
		}
		}

		// determine whether STATE1 display is triggered by the feedback or
		// first object (short-long)
		state1FeedbackTriggered = getBoolean("STATE1_FEEDBACK_TRIGGERED",
				frameType == TYPE_3_BUTTONS);
		// feedback type of DP3, DP4, DP5
		feedbackType = getByte("STATE1_FEEDBACK_TYPE", FEEDBACK_TYPE_1BIT,
				FEEDBACK_TYPE_1BYTE, frameType == TYPE_3_BUTTONS ? FEEDBACK_TYPE_1BYTE
						: FEEDBACK_TYPE_1BIT);

		// value format of DP3 (0..100 % or 0..255)
		valueFormat = getByte("$DP3_VALUE_FORMAT", VALUE_FORMAT_255,
				VALUE_FORMAT_PERCENTS, VALUE_FORMAT_PERCENTS);
		// The value format picks the DP3 bounds. For example, in 0..255 format with no configured
		// limits, valueMin=0 and valueMax=255.
		if ((valueFormat == VALUE_FORMAT_255)) {
			valueMin = getInt("VALUE_MIN", 0);
			valueMax = getInt("VALUE_MAX", 255);
		} else {
			valueMin = getByte("DISPLAY_MIN", (byte) 0);
			valueMax = getByte("DISPLAY_MAX", (byte) 100);
		}

		// given the STATE2 type, display the position of the blinds as text or
		// not at all
		state2Type = getByte("STATE2_TYPE", 1,
				STATE2_TYPE_SHOW, STATE2_TYPE_HIDE);
		// STATE2_TYPE is limited to 1..2 and defaults to hidden. Show mode starts the text at
		// valueMin and reads the unit from STATE2_DISPLAY_UNIT, defaulting to "%".
		switch (state2Type) {
		case STATE2_TYPE_HIDE: {
			((KDimmerControl1) blind).setState2Type(0);
			break;
		}
		case STATE2_TYPE_SHOW: {
			((KDimmerControl1) blind).setState2Type(1);
			((KDimmerControl1) blind).setState2Text(Integer.toString(valueMin));
			((KDimmerControl1) blind).setState2Unit(getString("STATE2_DISPLAY_UNIT",
					"%"));
			break;
		}
		}

		// When no value has been received yet, DP2 defaults to false and DP6 to true, so a fresh
		// frame starts enabled without an alarm icon.
		windAlarm = ((Boolean) getDataPointValue(DP2, Boolean.FALSE))
				.booleanValue();
		enabledDP6 = ((Boolean) getDataPointValue(DP6, Boolean.TRUE))
				.booleanValue();
		if (Logger.isDebugOn()) {
			debug("BLIND initted " + this);
		}
		// whether wind alarm is active > set the icon and disable
		blind.showWindAlarm(windAlarm);
		blind.setEnabled(!windAlarm && enabledDP6);

		// receive and process the current values
		// if the STATE1 is updated on the buttons > DP0 / DP1
		if (!state1FeedbackTriggered) {
			// STATE 1
			if (frameType == TYPE_3_BUTTONS) {
				// Without feedback triggering, the current command value (DP1 for three buttons,
				// otherwise DP0) is replayed through the same handler that live updates use.
				handleRequest(DP1, getDataPointValue(DP1, Boolean.FALSE), blind);
			} else {
				handleRequest(DP0, getDataPointValue(DP0, Boolean.FALSE), blind);
			}
		} else {
			// if the STATE1 is updated according to the STATE DATA > DP3, DP4,
			// DP5
			if (feedbackType == FEEDBACK_TYPE_1BYTE) {
				handleRequest(DP3, getDataPointValue(DP3, new Integer(0)),
						blind);
			} else if (feedbackType == FEEDBACK_TYPE_1BIT) {
				handleRequest(DP4, getDataPointValue(DP4, Boolean.FALSE),
						blind);
			} else if (feedbackType == FEEDBACK_TYPE_2x1B) {
				// DP4 is replayed before DP5. With no stored values, lastDP4Value becomes true and
				// then DP5 false completes the pair (true,false), so state 1 is shown.
				handleRequest(DP4, getDataPointValue(DP4, Boolean.TRUE), blind);
				handleRequest(DP5, getDataPointValue(DP5, Boolean.FALSE),
						blind);
			}
		}

		
		// The STOP button starts disabled. A DP0 command in feedback-triggered one-byte mode
		// enables it, and the next DP3 position disables it again in changeState2.
		blind.enableStopButton(false);

		blind.addActionListener(this);

		return blind;
	}

	public void dispose() {
		super.dispose();
	}

	/**
	 * Acts only in edge mode. Action type 0 sends true and type 1 sends false on DP0; other action
	 * types are ignored.
	 */
	public void risingEdge(KAction action) {

		debug("rising edge: " + action.getName());
		int actionType = action.getActionType();

		// the edge event is handled only for the 2 buttons edge type
		if (frameType == TYPE_2_BUTTONS_EDGE) {
			if (actionType == 0) {
				handleRequest(DP0, Boolean.TRUE);
				sendRequest(DP0, Boolean.TRUE);
			} else if (actionType == 1) {
				handleRequest(DP0, Boolean.FALSE);
				sendRequest(DP0, Boolean.FALSE);
			}
		}
	}

	/**
	 * A long release is handled exactly like a falling edge. For three buttons this sends DP1
	 * false for action types 2 and 3.
	 */
	public void releasedLong(KAction action) {
		debug("released long: " + action.getName());
		fallingEdge(action);
	}

	/**
	 * fallingEdge runs first. Then, for two and three buttons, action type 0 sends DP1 true and
	 * type 1 sends DP1 false. In edge mode DP1 is sent only by fallingEdge.
	 */
	public void releasedShort(KAction action) {
		debug("released short: " + action.getName());
		fallingEdge(action);
		int actionType = action.getActionType();

		if ((frameType == TYPE_2_BUTTONS) || (frameType == TYPE_3_BUTTONS)) {
			if (actionType == 0) {
				handleRequest(DP1, Boolean.TRUE);
				sendRequest(DP1, Boolean.TRUE);
			} else if (actionType == 1) {
				handleRequest(DP1, Boolean.FALSE);
				sendRequest(DP1, Boolean.FALSE);
			}
		}
	}

	/**
	 * For three buttons, action types 2 and 3 both send DP1 false. In edge mode, action types 0
	 * and 1 send DP1 true and false.
	 */
	public void fallingEdge(KAction action) {
		debug("falling edge: " + action.getName());
		if (frameType == TYPE_3_BUTTONS) {
			int actionType = action.getActionType();
			if (actionType == 3
					|| actionType == 2) {
				handleRequest(DP1, Boolean.FALSE);
				sendRequest(DP1, Boolean.FALSE);
			}
		}
		// for the 2 buttons edge type, releasing a button sends DP1
		if (frameType == TYPE_2_BUTTONS_EDGE) {
			int actionType = action.getActionType();
			if (actionType == 0) {
				handleRequest(DP1, Boolean.TRUE);
				sendRequest(DP1, Boolean.TRUE);
			} else if (actionType == 1) {
				handleRequest(DP1, Boolean.FALSE);
				sendRequest(DP1, Boolean.FALSE);
			}
		}
	}

	/**
	 * For two and three buttons, a long press sends the movement command on DP0: true for action
	 * type 0, false for type 1.
	 */
	public void longPress(KAction action) {
		debug("long pressed: " + action.getName());
		int actionType = action.getActionType();

		if ((frameType == TYPE_2_BUTTONS) || (frameType == TYPE_3_BUTTONS)) {
			if (actionType == 0) {
				handleRequest(DP0, Boolean.TRUE);
				sendRequest(DP0, Boolean.TRUE);
			} else if (actionType == 1) {
				handleRequest(DP0, Boolean.FALSE);
				sendRequest(DP0, Boolean.FALSE);
			}
		}
	}

	/**
	 * Applies one data point value to every widget in uiCrossRefs, walking from the last to the
	 * first.
	 */
	public void handleRequest(int dpId, Object data) {

		for (int i = uiCrossRefs.size() - 1; i >= 0; --i) {
			KBlindControl blind = (KBlindControl) uiCrossRefs.elementAt(i);
			handleRequest(dpId, data, blind);
		}
	}

	/**
	 * Each data point is tested separately, so one call can update several displays. A value of
	 * the wrong type makes a cast fail; the exception is caught and passed to error, which leaves
	 * the widget unchanged from that step on.
	 */
	public void handleRequest(int dpId, Object data, KBlindControl blind) {

		if (isDebugOn()) {
			debug("Handle request DP: " + dpId + '=' + data);
		}
		if (dpId > DP6) {
			debug("Unknown data point. " + dpId);
			return;
		}
		try {
			// a movement command enables the STOP button
			if ((dpId == DP0)
					&& (state1FeedbackTriggered) && (feedbackType == FEEDBACK_TYPE_1BYTE)) {
					blind.enableStopButton(true);
			}
			if ((dpId == DP0) && (!state1FeedbackTriggered)) {
				// Without feedback triggering, a DP0 command sets the state directly: true shows
				// state 2 and false shows state 1.
				final boolean down = ((Boolean) data).booleanValue();
				if (down) {
					this.changeState1(2, blind);
				} else {
					this.changeState1(1, blind);
				}
			}
			if (dpId == DP6) {
				boolean enabled = ((Boolean) data).booleanValue();
				enabledDP6 = enabled; // false > no control
				blind.setEnabled(!windAlarm && enabledDP6);
			}
			if (dpId == DP2) {
				boolean alarm = ((Boolean) data).booleanValue();
				windAlarm = alarm;
				blind.showWindAlarm(windAlarm);
				blind.setEnabled(!windAlarm && enabledDP6);

			}
			if ((feedbackType == FEEDBACK_TYPE_1BYTE) && (dpId == DP3)) {
				// The value is read as any Number. Example in 0..255 format: 255 shows state 2, 0
				// shows state 1, and 128 shows state 3 with state2 text "128". Values outside the
				// bounds also show state 3.
				final int position = ((Number) data).intValue();
				this.changeState2(position, blind);
				if (position == valueMax) {
					this.changeState1(2, blind);
				} else if (position == valueMin) {
					this.changeState1(1, blind);
				} else {
					this.changeState1(3, blind);
				}
	
			}
			if ((feedbackType == FEEDBACK_TYPE_1BIT) && (dpId == DP4)) {
				final boolean position = ((Boolean) data).booleanValue();
				if (position) {
					this.changeState1(2, blind);
				} else {
					this.changeState1(1, blind);
				}

			}
			if ((feedbackType == FEEDBACK_TYPE_2x1B)
					&& (dpId == DP4 || dpId == DP5)) {
				// Only the bit named by dpId is updated; the other keeps its last value before the
				// pair is evaluated.
				if (dpId == DP4) {
					lastDP4Value = ((Boolean) data).booleanValue();
				} else if (dpId == DP5) {
					lastDP5Value = ((Boolean) data).booleanValue();
				}

				if (lastDP4Value == true && lastDP5Value == false) {
					this.changeState1(1, blind);
				} else if (lastDP4Value == false && lastDP5Value == true) {
					this.changeState1(2, blind);
				} else if (lastDP4Value == false && lastDP5Value == false) {
					this.changeState1(3, blind);
				} else { // both == true > no state shown
					this.changeState1(4, blind);
				}

			}
		}

		catch (Exception exc) {
			error(exc);
		}
	}

	/**
	 * Records the state in shownState. For states 1..3 the matching text or icon is set, depending
	 * on state1Type, and hidden mode changes nothing. State 4 clears the frame's state text and
	 * icon whatever the type. Any other number only updates shownState.
	 */
	private void changeState1(int state, final KBlindControl blind) {
		shownState = state;
		switch (state) {
		case 4: {
			((KControlFrameGUI) blind).setState("");
			((KControlFrameGUI) blind).setStateIcon(null);
			break;
		}
		case 1: {
			if (state1Type == STATE1_TYPE_TEXT) {
				blind.setState1Text(state1_text1);
			}
			if (state1Type == STATE1_TYPE_ICON) {
				blind.setState1Icon(state1_icon1);
			}
			break;
		}
		case 2: {
			if (state1Type == STATE1_TYPE_TEXT) {
				blind.setState1Text(state1_text2);
			}
			if (state1Type == STATE1_TYPE_ICON) {
				blind.setState1Icon(state1_icon2);
			}
			break;
		}
		case 3: {
			if (state1Type == STATE1_TYPE_TEXT) {
				blind.setState1Text(state1_text3);
			}
			if (state1Type == STATE1_TYPE_ICON) {
				blind.setState1Icon(state1_icon3);
			}
			break;
		}
		}
	}

	/**
	 * The position text changes only in show mode, but the STOP button is disabled in every mode.
	 */
	private void changeState2(final int position, final KBlindControl blind) {
		if (state2Type == STATE2_TYPE_SHOW) {
			((KDimmerControl1) blind).setState2Text(Integer.toString(position));
		}
		blind.enableStopButton(false);
	}

	/**
	 * Returns the static parameters set by the config object to the component,
	 * together with the raw values of the relevant data points.
	 */
	public StateNode getState() {
		// Only the first widget is described, so at least one widget must have been created by
		// createUIInstance.
		KBlindControl blind = (KBlindControl) uiCrossRefs.elementAt(0);

		StateNode blindsNode = new StateNode();
		blindsNode.setName("CP-BLINDS");
		blindsNode.setProperty("@DS_HEADLINE_TEXT", blind.getHeadlineText());

		if (frameType == TYPE_3_BUTTONS) {
			if(staticTextIcon == TEXT) {
				blindsNode.setProperty("@DS_BUTTON_TEXT_STATIC",
						blind.getToggleTextStatic());
			} else {
				blindsNode.setProperty("@DS_BUTTON_ICON_STATIC",
						this.getImagePath(blind.getToggleButtonIcon()));
			}
			// the center of the STOP button - positioning
			Rectangle bounds = blind.getButtonBounds();
			// Button coordinates are written as the centre of each button's bounds, as computed by
			// getButtonCenter.
			Point q = getButtonCenter(blind, bounds);
			blindsNode.setProperty("@DS_BUTTONX", new Integer(q.x));
			blindsNode.setProperty("@DS_BUTTONY", new Integer(q.y));
		}
		
		if (textIconLeft == TEXT) {
			blindsNode.setProperty("@DS_LEFTB_TEXT", blind.getLeftButtonText());
		} else {
			blindsNode.setProperty("@DS_LEFTB_ICON", this.getImagePath(blind
					.getLeftButtonIcon()));
		}
		
		if (textIconRight == TEXT) {
			blindsNode.setProperty("@DS_RIGHTB_TEXT", blind.getRightButtonText());
		} else {
			blindsNode.setProperty("@DS_RIGHTB_ICON", this.getImagePath(blind
					.getRightButtonIcon()));
		}
		
		Rectangle bounds = blind.getLeftButtonBounds();
		Point q = getButtonCenter(blind, bounds);
		blindsNode.setProperty("@DS_LEFTBX", new Integer(q.x));
		blindsNode.setProperty("@DS_LEFTBY", new Integer(q.y));

		bounds = blind.getRightButtonBounds();
		q = getButtonCenter(blind, bounds);
		blindsNode.setProperty("@DS_RIGHTBX", new Integer(q.x));
		blindsNode.setProperty("@DS_RIGHTBY", new Integer(q.y));

		// the displayed state1: wind alarm icon, state text or state icon
		if(windAlarm) {
			// An active wind alarm takes precedence: its icon is written in place of the state
			// text or icon.
			blindsNode.setProperty("@DS_STATE1_ICON",getImagePath(blind.getWindAlarmIcon()));
		} else if (state1Type == STATE1_TYPE_TEXT) {
			blindsNode.setProperty("@DS_STATE1_TEXT",
					blind.getState1Text());
		} else {
			blindsNode
					.setProperty("@DS_STATE1_ICON",
							this.getImagePath(blind.getState1Icon()));
		}
		if (state2Type == STATE2_TYPE_SHOW) {
			blindsNode.setProperty("@DS_STATE2_TEXT", blind.getState2Text());
		}
		
		// data points of blinds
		StateNode dp = new StateNode();
		blindsNode.addChild(dp);
		dp.setName("DATA_POINTS");

		// Covers DP0..DP6. One-byte feedback keeps DP3 and drops DP4 and DP5, one-bit keeps DP4
		// and drops DP3 and DP5, and 2x1-bit keeps DP4 and DP5 and drops DP3. Points with no raw
		// value are left out.
		for (int i = 0; i < 7; ++i) {
			// exclude feedback data points not used by the feedback type
			if (((i == DP3 || i == DP4 || i == DP5) && 
					((feedbackType == FEEDBACK_TYPE_1BYTE && i != DP3) 
					|| (feedbackType == FEEDBACK_TYPE_1BIT && i != DP4) 
					|| (feedbackType == FEEDBACK_TYPE_2x1B && i == DP3)))) {
				continue;
			}
			byte[] dpValue = this.getDataPointRawValue(i);
			if (dpValue != null){
				dp.setProperty("@DS_VALUE" + i, dpValue);
			}
		}
		return blindsNode;
	}

	/**
	 * Adds the frame type, the alarm flag and the DP6 enable flag to the inherited description,
	 * for debug output.
	 */
	public String toString() {
		return super.toString() + ", frameType=" + frameType
				+ ", windAlarm: " + windAlarm + ", enabled: " + enabledDP6;
	}
}
