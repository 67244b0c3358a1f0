/*
 * Drives a multi-step switch: minus and plus step a CFStepSwitch service down and up, and on and
 * off set step 1 or 0. initConfigProperties picks the switch type and size. createKControlFrame
 * builds a KStepSwitch1 or the slider-style KStepSwitch2 with its state texts, and
 * initKControlFrame shows the current step. Each handled action and each service update ends in
 * stepUpdated, which moves UI work onto the Qt application thread. For type 1, a long press on
 * minus or plus starts a repeating timer that steps until a release, a disabled end button or the
 * first or last step stops it; dtimer is the state that ties these together.
 */
package com.zennotec.cp.impl.gui.cf;

import com.zennotec.cp.app.cf.CFControlFrame;
import com.zennotec.cp.app.cf.CFStepSwitch;
import com.zennotec.cp.app.cf.CFStepSwitchListener;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.control.KControlFrame;
import com.zennotec.cp.app.gui.control.KStepSwitch1;
import com.zennotec.cp.app.gui.control.KStepSwitch2;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;
import com.trolltech.qt.core.QCoreApplication;

/**
 * CFStepSwitchGUI derived from push button with toggle
 * functionality
 */
public class CFStepSwitchGUI extends CFPushButtonGUI implements
		CFStepSwitchListener {

	/**
	 * Type 1 selects KStepSwitch1. Types 2 and 3 select the slider KStepSwitch2 and also make the
	 * frame one size taller.
	 */
	private byte switchtype;
	private int stepTime;
	/**
	 * The listener registered with the timer service while a long press repeats; null when no
	 * repeat runs. Queued callbacks compare against it to see whether they are stale.
	 */
	private DTimer dtimer;
	private String[] stext;
	private String textInvalidStage;
	protected CFStepSwitch stepSwitch; 
	private int totalSteps;
	protected KStepSwitch1 stepSwitchControl;

	public CFStepSwitchGUI(ApplicationContext appContext,
			CFApplicationGUIFactory factory) {
		super(appContext, factory);
	}

	/**
	 * Init. data members from config program
	 */
	protected void initConfigProperties() {
		super.initConfigProperties();

		switchtype = getByte("PB_STEP_TYPE", 1, 3, (byte) 1);
		frameSize = getByte("CTRL_FRAME_SIZE", 1, 2, (byte) 1);
		
		//Step switches are one height larger when > standard
		if(switchtype != 1) {
			// For example, CTRL_FRAME_SIZE 2 with PB_STEP_TYPE 3 gives frameSize 3.
			frameSize++;
		}
	}

	protected void initStateType() {
		// State type 1 shows the configured per-step texts, 2 shows "step(max)", and 3 shows no
		// state text.
		stateType = getByte("STATE_TYPE", 1, 3, (byte) 3);
	}
	
	protected KControlFrame createKControlFrame() {

		stepSwitch = (CFStepSwitch) appService;
		totalSteps = stepSwitch.getTotalSteps();
		boolean iconAnimation = buttonIconType == 1;
		
		switch (switchtype) {
		case 1:
			stepSwitchControl = new KStepSwitch1(frameSize,iconAnimation);
			break;
		case 2:
		case 3:
			// The slider receives the highest step index, totalSteps - 1, which is 4 for five
			// steps numbered 0 to 4.
			stepSwitchControl = new KStepSwitch2(frameSize, iconAnimation,
					totalSteps - 1);
			break;
		default:
			// Fallback for a type outside 1 to 3: a standard switch of size 1.
			stepSwitchControl = new KStepSwitch1(1,iconAnimation);
			break;
		}
		applyGeneralParams(stepSwitchControl);
		stepSwitchControl.setMaxSteps(totalSteps - 1);
		textInvalidStage = getLocalizedConfigProperty("STATE_TEXT_INVALID");
		stepSwitchControl.setMinusButtonIcon(getButtonImage("BUTTON_ICON_DOWN", "051"));
		stepSwitchControl.setPlusButtonIcon(getButtonImage("BUTTON_ICON_UP","050"));

		//Define state text for each step
		if (stateType == 1) {

			// Index 0 holds the off text, and indices 1 to totalSteps-1 hold STATE_TEXT1,
			// STATE_TEXT2 and so on. setText indexes this array by step.
			stext = new String[totalSteps];
			stext[0] = getLocalizedConfigProperty("STATE_TEXT_OFF");

			for (byte i = 1; i < stext.length; i++) {
				stext[i] = getLocalizedConfigProperty("STATE_TEXT" + i);
			}
		}

		stepSwitchControl.setStateType((stateType == 3) ? 0
				: 1);
		// STEPTIME defaults to 2, giving a repeat interval of 500. A value of 0 turns repeating
		// off in updateTimer.
		stepTime = getByte("STEPTIME", (byte) 2) * 250;

		//Set step time for slider classes only
		if(stepSwitchControl instanceof KStepSwitch2) {
			((KStepSwitch2)stepSwitchControl).setStepTime(stepTime);
		}
		
		byte raisePosition = getByte("RAISE_POSITION",
				(byte) 2);
		// RAISE_POSITION 2 turns raise positioning on; any other value turns it off.
		stepSwitchControl.setRaisePosition(raisePosition == 2);

		//Set default icons
		if(!iconAnimation) {
			stepSwitchControl.setIcon(0, getButtonImage("BUTTON_ICON_OFF"));
			stepSwitchControl.setIcon(1, getButtonImage("BUTTON_ICON_ON"));
		}
		
		return stepSwitchControl;
	}

	/**
	 * Init. layout, appearance & listeners -- actual CF-specific implementation
	 * of KComponent init. method
	 */
	protected void initKControlFrame() {

		// Pushes the service's current step into the widget before the base initialisation runs.
		stepUpdated(stepSwitch, stepSwitch.getStep());

		super.initKControlFrame();
	}

	/**
	 * Deactivates through the base class, then stops any running repeat timer.
	 */
	public void desctivate() {
		super.deactivate();
		killTimer();
	}

	// ---------------------------------------------------
	// Implementation of CFControlFrameListener interface
	// ---------------------------------------------------

	public void setEnabled(CFControlFrame cf, boolean enabled) {
		((KControlFrame) stepSwitchControl).setEnabled(enabled);
	}

	public StateNode getState() {

		StateNode stepNode = new StateNode();
		stepNode.setName(getType());

		stepNode.setProperty("@DS_HEADLINE_TEXT", ((KControlFrame) stepSwitchControl)
				.getHeadlineText());

		stepNode.setProperty("@DS_HEADLINE_ACTIVATED", new Boolean(
				((KControlFrame) stepSwitchControl).isActivated()));

		stepNode.setProperty("@DS_LEFTB_ICON",
				getIconPath(stepSwitchControl.getLeftButtonIcon()));
		setStateXY(stepNode, stepSwitchControl.getLeftButtonBounds(),
				"@DS_LEFTB");

		stepNode.setProperty("@DS_RIGHTB_ICON",
				getIconPath(stepSwitchControl.getRightButtonIcon()));
		setStateXY(stepNode, stepSwitchControl.getRightButtonBounds(),
				"@DS_RIGHTB");

		stepNode.setProperty("@DS_TOGGLEB_ICON",
				getIconPath(stepSwitchControl.getMainButtonIcon()));
		setStateXY(stepNode, stepSwitchControl.getMainButtonBounds(),
				"@DS_TOGGLEB");

		// Set state text or slider position
		String text = ((KControlFrame) stepSwitchControl).getState();
		if (text != null) {
			stepNode.setProperty("@DS_STATE1_TEXT", text);
		}

		if (switchtype >= 2) {
			// Rounds the slider value by adding 0.5 and truncating, so 2.6 becomes 3.
			stepNode.setProperty("@DS_SLIDER_POSITION", new Integer(
					(int) (((KStepSwitch2) stepSwitchControl).getValue() + 0.5)));
		}

		return stepNode;
	}

	// ---------------------------------------------------
	// Implementation of KActionListener interface (extension of
	// CFPushButtonGUI)
	// ---------------------------------------------------

	public void risingEdge(KAction action) {
	}

	public void longPress(KAction action) {

		int actionType = action.getActionType();

		//Step buttons repeat via timer for the standard type only
		if (actionType == KAction.ACTION_MINUS
				|| actionType == KAction.ACTION_PLUS) {

			// Only the standard type 1 passes true and so repeats. Slider types step just once on
			// a long press.
			processAction(action, switchtype == 1);
		}
	}

	public void releasedLong(KAction action) {

		// Stops any repeat first. A long release of minus or plus only ends the repeat, while on
		// and off still take effect.
		killTimer();
		int actionType = action.getActionType();

		if (actionType == KAction.ACTION_ON
				|| actionType == KAction.ACTION_OFF) {

			processAction(action, false);
		}
	}

	public void releasedShort(KAction action) {

		killTimer();
		processAction(action, false);
	}

	/**
	 * Synchronized so that concurrent callers apply their step changes one at a time. Each call
	 * changes the step at most once and then refreshes the display.
	 */
	final synchronized void processAction(KAction action, boolean startTimer) {

		switch (action.getActionType()) {
		case KAction.ACTION_MINUS:
			stepSwitch.stepDown();
			if (startTimer) {
				updateTimer(action);
			}
			break;
		case KAction.ACTION_PLUS:
			stepSwitch.stepUp();
			if (startTimer) {
				updateTimer(action);
			}
			break;

		case KAction.ACTION_ON:
			stepSwitch.setStep(1);
			break;
		case KAction.ACTION_OFF:
			stepSwitch.setStep(0);
			break;

		default:
			// An unknown action type prints a stack trace, but the display is still refreshed
			// below.
			new Exception("Unknown action received.").printStackTrace();
		}

		// Refreshes with the step the service now reports, not the step that was requested.
		stepUpdated(stepSwitch, stepSwitch.getStep());
	}

	// ---------------------------------------------------
	// Implementation of CFStepSwitchListener
	// ---------------------------------------------------

	public void stepUpdated(final CFStepSwitch stepSwitch, final int step) {

		//Multi-threaded application - ensure all UI updates occur on correct thread
		if (isQApplicationThread()) {
			stepUpdated0(stepSwitch, step);
		} else {
			QCoreApplication.invokeLater(new QTRunnable() {

				public void safeRun() {
					stepUpdated0(stepSwitch, step);
				}
			});

		}
	}

	final void stepUpdated0(CFStepSwitch stepSwitch, int step) {

		// A step outside 0 to totalSteps-1 shows the invalid-state text (except for state type 3)
		// and sets the widget to -1.
		if (step >= 0 && step < totalSteps) {
			//Update UI
			setText(step);
			stepSwitchControl.setValue(step);

		} else {
			if(stateType != 3) {
				stepSwitchControl.setStateText(textInvalidStage);
			}
			stepSwitchControl.setValue(-1);
		}

		//Kill timer in case max/min value was reached
		if (step <= 0 || step >= (totalSteps - 1)) {
			killTimer();
		}
	}

	private void setText(int index) {

		if (stateType == 1) {
			stepSwitchControl.setStateText(stext[index]);
		} else if (stateType == 2) {
			// For example, step 3 of five steps shows "3(4)".
			stepSwitchControl.setStateText(index + "(" + (totalSteps - 1) + ")");
		}
	}

	protected void enableMaxButton(boolean b) {
		stepSwitchControl.enablePlusButton(b);
		if (!b) {
			killTimer();
		}
	}

	protected void enableMinButton(boolean b) {
		stepSwitchControl.enableMinusButton(b);
		if (!b) {
			killTimer();
		}
	}

	/**
	 * implementation of timer handling
	 */
	private void updateTimer(KAction action) {

		debug("!! START WITH TIMER: " + stepTime);

		// With a zero interval no timer is created, so a long press steps only once.
		if (stepTime == 0) {
			return; // no timer demanded
		}

		Timer timer = getTimer();

		// A listener for a different action object is removed before a new one is registered, so
		// at most one repeat listener exists at a time.
		if (dtimer != null && action != dtimer.action) {
			if (timer != null) {
				timer.removeListener(dtimer, 0);
			} else {
				new Exception("Timer service not available").printStackTrace();
			}
			dtimer = null;
		}
		// When the same action is already repeating, nothing is registered again and the existing
		// listener keeps firing.
		if (dtimer == null) {
			dtimer = new DTimer(action);
			if (timer != null) {
				timer.addNotifyListener(dtimer,
						5, 1, stepTime,
						0);
			} else {
				new Exception("Timer service not available").printStackTrace();
			}
		}
	}

	class DTimer implements TimerListener {

		KAction action;

		public DTimer(KAction action) {
			this.action = action;
		}

		public void timer(int event) {

			// Timer events arrive off the UI thread, so each step is posted to the Qt thread and
			// runs there.
			QCoreApplication.invokeLater(new QTRunnable() {

				public void safeRun() {
					// skip steps queued before the timer was removed
					if (dtimer == DTimer.this) {
						// Passing true makes each repeated step call updateTimer again. The action
						// still matches, so the same listener is kept.
						processAction(action, true);
					}
				}
			});
		}
	}

	private void killTimer() {
		if (dtimer != null) {
			Timer timer = getTimer();
			if (timer != null) {
				timer.removeListener(dtimer, 0);
			} else {
				new Exception("Timer service not available").printStackTrace();
			}
			// The field is cleared even when the timer service is missing, so queued callbacks
			// still see themselves as stale and skip their step.
			dtimer = null;
		}
	}
}
