/*
 * Shows a push button that opens a popup controller, reusing the dimmer control GUI with dimmer
 * type 2 and a KPushButton3 control. It sets the expand and close icons and a frame one size below
 * the configured one. getState adds the popup-open flag, the confirm icon and the bounds of the
 * second button, and leaves out the main button while the popup is open.
 */
package com.zennotec.cp.impl.gui.cf;

import com.zennotec.cp.app.gui.control.KDimmerControl1;
import com.zennotec.cp.app.gui.control.KPlusMinusControl;
import com.zennotec.cp.app.gui.control.KPushButton3;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.sys.config.StateNode;

/**
 * GUI implementation of a push button with popup controller
 */
public class CFPushButton3GUI extends CFDimmerControlGUI{
	private static final String BUTTON_ICON_EXPAND = "BUTTON2_ICON";
	private static final String BUTTON_ICON_CLOSE = "BUTTON_ICON_CONF";
	
	public CFPushButton3GUI(ApplicationContext appContext, CFApplicationGUIFactory factory) {
		super(appContext, factory);
	}
	
	protected int getDimmerType(){
		return 2;
	}

	/**
	 * frameSize is decremented after the superclass call, so a configured size of 3 becomes 2.
	 */
	public void initConfigProperties(){
		super.initConfigProperties();
		
		// Use a frame one size smaller than configured
		frameSize--;
	}
	
	protected void initStateType(){
		stateType = getByte("STATE_TYPE", 1, 2, (byte)2);
	}
	
	protected KDimmerControl1 createControl(){
		// Icon type 1 passes true to the control; any other type passes false.
		return new KPushButton3(frameSize, buttonIconType == 1);
	}
	
	protected void applySpecificParams(){
		super.applySpecificParams();
		// The cast relies on createControl having produced a KPushButton3 as dimmerControl.
		KPushButton3 pb3 = (KPushButton3)dimmerControl;
		pb3.setExpandIcon(getButtonImage(BUTTON_ICON_EXPAND, "070"));
		pb3.setCloseIcon(getButtonImage(BUTTON_ICON_CLOSE, "071"));
	}

	public StateNode getState(){
		// The returned state: root node
		StateNode pbNode = super.getState();
		pbNode.setProperty("@DS_POPUP_OPEN", ((KPushButton3)dimmerControl).isPopupOpen()? Boolean.TRUE : Boolean.FALSE);
		// The confirm icon and the bounds suffixed "2" both come from the control's right button.
		pbNode.setProperty("@DS_CONFIRM_ICON", AbstractControlFrameGUI.getIconPath(((KPlusMinusControl)dimmerControl).getRightButtonIcon()));
		setStateXY(pbNode, ((KPlusMinusControl)dimmerControl).getRightButtonBounds(), "@DS_", "2");
		
		return pbNode;
	}
	
	/**
	 * If the popup is open, the main button should not be added
	 */
	protected void setMainButtonState(StateNode state){
		// The main button's icon and bounds, suffixed "1", are added only while the popup is
		// closed.
		if (!((KPushButton3)dimmerControl).isPopupOpen()){
			state.setProperty("@DS_BUTTON1_ICON", AbstractControlFrameGUI.getIconPath(((KPlusMinusControl)dimmerControl).getMainButtonIcon()));
			setStateXY(state, ((KPlusMinusControl)dimmerControl).getMainButtonBounds(), "@DS_", "1");
		}
	}
}
