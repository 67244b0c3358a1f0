/*
 * Bubble for a multi-step switch: it builds a KStepSwitchControl ranging from 0 to totalSteps-1
 * and keeps the control and the service in sync in both directions. Steps coming from the service
 * arrive through stepUpdated, which hands them to stepUpdated0 on the Qt thread. User changes
 * arrive through stateChanged and are written back with setStep. stateType 1 shows configured text
 * per step, 2 clears the text and 3 leaves the text untouched. An out-of-range step shows the
 * invalid text for types 1 and 2.
 */
package com.zennotec.cp.impl.gui.cf.bubbles;

import com.zennotec.cp.app.cf.CFControlFrame;
import com.zennotec.cp.app.cf.CFStepSwitch;
import com.zennotec.cp.app.cf.CFStepSwitchListener;
import com.zennotec.cp.app.gui.basic.KChangeEvent;
import com.zennotec.cp.app.gui.basic.KChangeListener;
import com.zennotec.cp.app.gui.bubbles.KAbstractSwitch;
import com.zennotec.cp.app.gui.bubbles.KStepSwitchControl;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.impl.gui.cf.AbstractControlFrameGUI;
import com.zennotec.cp.impl.gui.cf.CFApplicationGUIFactory;
import com.zennotec.cp.sys.config.StateNode;
import com.trolltech.qt.core.QCoreApplication;

public class CFStepSwitchBubble extends CFControlFrameBubble implements CFStepSwitchListener, KChangeListener{
	private String textInvalidStage;
	private String[] stext;

	/**
	 * number of steps reported by the step switch
	 */
	private int totalSteps;

	protected CFStepSwitch stepSwitch;
	
	protected KStepSwitchControl stepSwitchControl;

	public CFStepSwitchBubble(ApplicationContext appContext, CFApplicationGUIFactory factory) {
		super(appContext, factory);
	}

	protected void initStateType() {
		// STATE_TYPE is read in the range 1 to 3, defaulting to 3.
		stateType = getByte("STATE_TYPE", 1, 3, (byte)3);
	}

	protected KAbstractSwitch createBubble() {
		stepSwitch = (CFStepSwitch)appService;
		totalSteps = stepSwitch.getTotalSteps();
		// Step size is 1; for example, a switch reporting 4 steps gets values 0 to 3.
		stepSwitchControl = new KStepSwitchControl(0, totalSteps-1, 1, stateType != 3);
		stepSwitchControl.setToggleOffValue(0);
		stepSwitchControl.setToggleOnValue(1);
		stepSwitchControl.setManualMode(false);

		stepSwitchControl.setMinusIcon(getButtonImage("BUTTON_ICON_DOWN", "051"));
		stepSwitchControl.setPlusIcon(getButtonImage("BUTTON_ICON_UP", "050"));

		textInvalidStage = getLocalizedConfigProperty("STATE_TEXT_INVALID");

		if (stateType == 1) {
			// Index 0 takes STATE_TEXT_OFF and the others STATE_TEXT1 upward; for example, 4 steps
			// read OFF, TEXT1, TEXT2 and TEXT3.
			stext= new String[totalSteps];
			stext[0]= getLocalizedConfigProperty("STATE_TEXT_OFF");
			for (byte i=1;i<stext.length;i++) {
				stext[i] = getLocalizedConfigProperty("STATE_TEXT"+i);
			}
		}

		// STEPTIME is in 250 ms units, so the default of 2 gives 500 ms.
		int stepTime = getByte("STEPTIME", (byte)2)*250;
		stepSwitchControl.setValueTimerInterval(stepTime);
		
		byte raisePosition= getByte("RAISE_POSITION", (byte)2);
		// Right-to-left unless RAISE_POSITION is 2, which is also the default.
		stepSwitchControl.setRTL(raisePosition != 2);

		if (buttonIconType != 1) {
			// The on icon is passed for both of the last two icon slots.
			stepSwitchControl.setIcons(getButtonImage("BUTTON_ICON_OFF"),getButtonImage("BUTTON_ICON_ON"),getButtonImage("BUTTON_ICON_ON"));
		}

		applyGeneralParams(stepSwitchControl);
		return stepSwitchControl;
	}

	protected void initBubble() {
		// Syncs the control with the service's current step before the base initialisation runs.
		stepUpdated(stepSwitch, stepSwitch.getStep());
		super.initBubble();
	}

	public void setEnabled(CFControlFrame cf, boolean enabled) {
		stepSwitchControl.setEnabled(enabled);
	}

	public StateNode getState() {
		return null;
	}

	public void stepUpdated(final CFStepSwitch stepSwitch, final int step) {
		if(AbstractControlFrameGUI.isQApplicationThread()){
			stepUpdated0(stepSwitch, step);
		}else{
			QCoreApplication.invokeLater(new QTRunnable() {
				public void safeRun() {
					stepUpdated0(stepSwitch, step);
				}}
			);
		}
	}

	/**
	 * The text uses the raw step while the value falls back to 0 when out of range. For example,
	 * with 4 steps, step 7 shows the invalid text and sets value 0.
	 */
	final void stepUpdated0(CFStepSwitch stepSwitch, int step) {
		setText(step);
		stepSwitchControl.setValue(step >= 0 && step < totalSteps? step : 0);
	}

	/**
	 * Called for changes on the control; the new step is shown and then sent to the service.
	 */
	public void stateChanged(KChangeEvent event) {
		int step = event.getValue();
		setText(step);
		stepSwitch.setStep(step);
	}

	private void setText(int step){
		if (stateType != 3) {
			if (step <0 || step>= totalSteps) {
				stepSwitchControl.setText(textInvalidStage);
			}else{
				if(stateType == 1){
					stepSwitchControl.setText(stext[step]);
				}else if(stateType == 2){
					stepSwitchControl.setText(null);
				}
			}
		}
	}

}
