/*
 * Builds and drives a two-state button control frame. The IS_ROCKER setting chooses between a
 * rocker switch and a two-state push button, and the chosen control gets icons or texts from
 * config and a trigger edge from EDGE. User gestures come in through the listener callbacks and
 * are sent to the CFPushButton service as true or false values, filtered by that edge. State from
 * the service sets the control's activated flag through stateUpdated0, and getState reports the
 * headline, labels and button bounds in a StateNode.
 */
package com.zennotec.cp.impl.gui.cf;

import com.zennotec.cp.app.cf.CFControlFrame;
import com.zennotec.cp.app.cf.CFPushButton;
import com.zennotec.cp.app.cf.CFPushButtonListener;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.control.KControlFrame;
import com.zennotec.cp.app.gui.control.KPushButton2;
import com.zennotec.cp.app.gui.control.KRockerSwitch;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.sys.config.StateNode;

/**
 * GUI implementation of a push button with 2 states
 * Supported styles:
 * - Rocker switch with two buttons
 * - Push button
 */
public class CFPushButton2GUI extends CFPushButtonGUI implements CFPushButtonListener{
	/**
	 * edge: 1 for rising, 2 for falling
	 */
	private byte edge;
	
	//Used on both  
	protected CFPushButton button;
	/**
	 * Holds whichever control createKControlFrame built; setEnabled, getState and stateUpdated0
	 * all go through it, so it stays null until that method has run.
	 */
	protected KControlFrame buttonControl;
	
	
	public CFPushButton2GUI(ApplicationContext appContext, CFApplicationGUIFactory factory) {
		super(appContext, factory);
	}

	protected void initConfigProperties(){
		super.initConfigProperties();
	}
	
	/**
	 * A rocker allows icon types up to 2 and a push button up to 3; createKControlFrame reads type
	 * 2 as text for a rocker but icons for a push button.
	 */
	protected byte getMaxButtonIconType() {
		return (byte)(getBoolean("IS_ROCKER", false)? 2:3);
	}
	
	protected KControlFrame createKControlFrame() {
		// KControlFrame type
		boolean isRocker = getBoolean("IS_ROCKER", false);
		
		if (isRocker){
			// For a rocker only type 2 selects text labels; every other type loads the two icons.
			boolean hasIcons = buttonIconType != 2;
			KRockerSwitch rocker = new KRockerSwitch(frameSize, hasIcons);
			
			buttonControl = rocker;
			
			// Apply general params
			applyGeneralParams(buttonControl);
			
			// Apply other parameters
			if (hasIcons){
				rocker.setLeftIcon(getButtonImage("BUTTON_ICON_STATE1", "091"));
				rocker.setRightIcon(getButtonImage("BUTTON_ICON_STATE2", "092"));
			}else{
				rocker.setLeftText(getLocalizedConfigProperty("BUTTON_TEXT_STATE1"));
				rocker.setRightText(getLocalizedConfigProperty("BUTTON_TEXT_STATE2"));
			}
		}else{
			// For a push button, type 2 loads icons and type 3 loads texts; any other type sets
			// neither.
			KPushButton2 pb2Control = new KPushButton2(frameSize, buttonIconType);
			
			buttonControl = pb2Control;
			
			// Use alternate function line color
			boolean isNeutral = getBoolean("IS_NEUTRAL", false);

			// IS_NEUTRAL picks the neutral function-line skin color instead of the light one, and
			// it is set before applyGeneralParams runs.
			pb2Control.setFunctionLineColor(KSkinManager.getColor("ControlFrame", isNeutral?"Function Line Neutral":"Function Line Light"));
			
			// Apply general params
			applyGeneralParams(buttonControl);
			
			// Apply other parameters
			if (buttonIconType == 2){
				pb2Control.setIcon(0, getButtonImage("BUTTON_ICON_STATE1"));
				pb2Control.setIcon(1, getButtonImage("BUTTON_ICON_STATE2"));
			}else if (buttonIconType == 3){
				pb2Control.setText(0, getLocalizedConfigProperty("BUTTON_TEXT_STATE1"));
				pb2Control.setText(1, getLocalizedConfigProperty("BUTTON_TEXT_STATE2"));
			}
		}
		
		// EDGE defaults to 2, so actions fire on release (short or long); 1 makes them fire on the
		// rising edge, and any other value disables them.
		edge = getByte("EDGE", (byte)2);
		debug("  edge: "+edge);
		
		return buttonControl;
	}
	
	protected void initKControlFrame(){
		// Casting should be okay
		button = (CFPushButton)appService;
		// The cast requires appService to be a CFPushButton, and the service's current state is
		// pushed into buttonControl before the superclass initialization runs.
		stateUpdated(button, button.getPushButtonState());
		super.initKControlFrame();
	}
	
	/***********************************************************************************
	 * Methods used to process the user gestures or state updates.
	 ************************************************************************************/

	public void setEnabled(CFControlFrame cf, boolean enabled){
		// Only the control's enabled flag changes; the CFControlFrame argument is not used.
		buttonControl.setEnabled(enabled);
	}
	
	/**
	 * Returns the current state of the control frame
	 * with the position of the elements
	 */
	public StateNode getState(){
		// The returned state: root node
		StateNode pbNode = new StateNode();
		pbNode.setName(getType());
		pbNode.setProperty("@DS_HEADLINE_TEXT", buttonControl.getHeadlineText());
		pbNode.setProperty("@DS_HEADLINE_ACTIVATED", new Boolean(buttonControl.isActivated()));
		
		// A push button reports text for icon type 3, otherwise the icon path, plus its single
		// button bounds under "@DS_".
		if (buttonControl instanceof KPushButton2){
			KPushButton2 pb2 = (KPushButton2)buttonControl;
			if (buttonIconType == 3){
				pbNode.setProperty("@DS_BUTTON_TEXT", pb2.getText());
			}else{
				pbNode.setProperty("@DS_BUTTON_ICON", AbstractControlFrameGUI.getIconPath(pb2.getIcon()));
			}
			setStateXY(pbNode, pb2.getButtonBounds(), "@DS_");
		}else if (buttonControl instanceof KRockerSwitch){
			KRockerSwitch rocker = (KRockerSwitch)buttonControl;
			
			// Mirrors createKControlFrame, where type 2 means a rocker shows text.
			boolean hasIcons = buttonIconType != 2;
			
			if (hasIcons){
				pbNode.setProperty("@DS_LEFTB_ICON", AbstractControlFrameGUI.getIconPath(rocker.getLeftButtonIcon()));
				pbNode.setProperty("@DS_RIGHTB_ICON", AbstractControlFrameGUI.getIconPath(rocker.getRightButtonIcon()));
			}else{
				pbNode.setProperty("@DS_LEFTB_TEXT", rocker.getLeftButtonText());
				pbNode.setProperty("@DS_RIGHTB_TEXT", rocker.getRightButtonText());
			}
			
			setStateXY(pbNode, rocker.getLeftButtonBounds(), "@DS_LEFTB");
			setStateXY(pbNode, rocker.getRightButtonBounds(), "@DS_RIGHTB");
			// The rocker reports 2 when activated and 1 otherwise.
			pbNode.setProperty("@DS_ACTIVE_BUTTON", new Integer(rocker.isActivated()?2:1));
		}
		
		return pbNode;
	}

	/************************************
	 * Button listener implementation, actual button interaction
	 ************************************/
	
	public void risingEdge(KAction action){
		if (edge == 1)
			processAction(action);
	}
	
	/**
	 * Sends nothing; for long presses the value goes out in releasedLong instead.
	 */
	public void longPress(KAction action){
	}
	
	public void releasedLong(KAction action){
		if (edge == 2)
			processAction(action);
	}
	
	public void releasedShort(KAction action){
		if (edge == 2)
			processAction(action);
	}
	
	/**
	 * Action type 2 sends false and type 3 sends true; any other type sends nothing.
	 */
	private void processAction(KAction action){
		int actionType = action.getActionType();
		
		switch (actionType){
			case 2:
				button.sendValue(false);
				break;
			case 3:
				button.sendValue(true);
				break;
		}
	}

	/************************************
	 * Processing methods called by application instance
	 ************************************/
	
	protected void stateUpdated0(CFPushButton pb, int state){
		// A state of -1 leaves the control unchanged; 1 activates it and any other value, such as
		// 0, deactivates it.
		if (state != -1){
			boolean on = (state == 1);
	
			debug("state updated: "+(on?"ON":"OFF"));
			buttonControl.setActivated(on);
		}
	}
}
