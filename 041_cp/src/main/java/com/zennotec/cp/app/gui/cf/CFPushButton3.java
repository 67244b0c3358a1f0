/*
 * Push-button control frame built on the dimmer control frame. It creates KPushButton3 widgets,
 * sets their second-button icon, confirmation symbol and toggle side from configuration, and
 * registers itself as their action listener. Setters without a control argument walk uiCrossRefs
 * from last to first and update every widget, while setters taking a control touch only that
 * widget. getState snapshots the first widget into a "CP-PB3" StateNode, copying dimmer geometry
 * from the superclass state. Every cast to KPushButton3 requires the widgets to come from
 * initGUIComponent.
 */
package com.zennotec.cp.app.gui.cf;

import com.zennotec.cp.app.gui.control.KControlFrameGUI;
import com.zennotec.cp.app.gui.control.KDimmerControl1;
import com.zennotec.cp.app.gui.control.KDimmerControl2;
import com.zennotec.cp.app.gui.control.KPushButton3;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.util.timer.Timer;

public class CFPushButton3
	extends CFDimmerControl {
	private static final String BUTTON2_ICON = "BUTTON2_ICON";

	private Image button2Icon;

	public CFPushButton3(final String appType, final int appId, final Timer timer, final WrapperDimmer wrapperDim) {
		super(appType, appId, timer, wrapperDim);
	}

	/**
	 * The superclass handles the value first, then the same value goes into each widget's embedded
	 * dimmer. The cast to KDimmerControl2 throws ClassCastException if getDimmer returns another
	 * dimmer type.
	 */
	public void setValue(final double newValue) {
		super.setValue(newValue);
		for (int i = uiCrossRefs.size() - 1; i >= 0; --i) {
			KPushButton3 pb3 = (KPushButton3) uiCrossRefs.elementAt(i);
			((KDimmerControl2) getDimmer(pb3)).setValue(newValue);
		}
	}

	/**
	 * The same general parameters go to both parts of the composite: first to the embedded dimmer,
	 * then to the push button itself.
	 */
	protected void initGeneral(KControlFrameGUI control) {
		KPushButton3 pb3 = (KPushButton3) control;
		KDimmerControl1 dimmer = pb3.getDimmer();
		super.applyGeneralParams(dimmer);
		super.applyGeneralParams(pb3);
	}

	public void init() {
		super.init();
	}

	/**
	 * The cast works because the superclass builds the widget through initGUIComponent, which here
	 * always returns a KPushButton3.
	 */
	public PComponent createUIInstance() {
		// override general GUI for PB3 specific settings e.g. icons, toggles
		KPushButton3 pb3 = (KPushButton3) super.createUIInstance();
		// set button2 icons
		button2Icon = getButtonImage(BUTTON2_ICON);
		// The enabled and disabled images come from the same BUTTON2_ICON key, and only the
		// enabled one is kept in the field.
		Image button2IconDisabled = getButtonImageDisabled(BUTTON2_ICON);
		pb3.setButton2Icon(button2Icon, button2IconDisabled);
		// set confirmation symbol
		byte confirmType = getByte("BUTTON_CONF_TEXT_ICON", 1, 2, (byte) 1);
		// getByte is called with bounds 1 and 2 and fallback 1. Only 2 selects an icon; any other
		// value, such as the fallback 1, shows the localized BUTTON_TEXT_CONF text.
		if (confirmType == 2) {
			// application-based PB
			Image okImage =
				getImageDef("10_applicationfunctions-CP_APP", "def", "BUTTON_ICON_CONF", "CP_CF_APP_ok");
			// The application-level definition is tried first and the control-frame definition
			// second, so okImage may still be null after both lookups.
			if (okImage == null) {
				// HCF based PB
				okImage =
					getImageDef("09_control-frames-CP_CF_HCF", "def", "BUTTON_ICON_CONF", "CP_CF_APP_ok");
			}
			pb3.setConfirmIcon(okImage);
			// Clearing the text leaves the icon as the only confirmation symbol.
			pb3.setConfirmText(null);
		} else {
			pb3.setConfirmText(getLocalizedConfigProperty("BUTTON_TEXT_CONF"));
		}
		// A value of 2 puts the toggle on the right; 1 or any other value passes false.
		int togglePosition = getByte("BUTTON_POSITION", 1, 2, (byte) 1);
		boolean toggleRight = (togglePosition == 2);
		pb3.setTogglePosition(toggleRight);
		// add listener (CFPB3)
		((KControlFrameGUI) pb3).addActionListener(this);
		return pb3;
	}

	public void activateToggleOnRisingEdge(boolean risingEdge) {
		for (int i = uiCrossRefs.size() - 1; i >= 0; --i) {
			KPushButton3 pb3 = (KPushButton3) uiCrossRefs.elementAt(i);
			pb3.activateToggleOnRisingEdge(risingEdge);
		}
	}

	public void dispose() {
		super.dispose();
	}

	public void addListener(KControlFrameGUI control) {

	}

	public KControlFrameGUI initGUIComponent(int dimType, int initFrameSize) {
		KPushButton3 pb3 = new KPushButton3(initFrameSize);
		return pb3;
	}

	public double getValue(Object eventSource) {
		return super.getValue(eventSource);
	}

	public byte getDimType() {
		return 2;
	}

	/**
	 * Used by setValue(double) and initGeneral to reach the dimmer embedded in a push button.
	 */
	protected KDimmerControl1 getDimmer(KControlFrameGUI control) {
		KPushButton3 pb3 = (KPushButton3) control;
		return pb3.getDimmer();
	}

	/**
	 * Each widget is disabled or enabled before the superclass applies its own state change.
	 */
	protected void setEnabled(boolean enabled) {
		for (int i = uiCrossRefs.size() - 1; i >= 0; --i) {
			KPushButton3 pb3 = (KPushButton3) uiCrossRefs.elementAt(i);
			((KControlFrameGUI) pb3).setEnabled(enabled);
		}
		super.setEnabled(enabled);
	}

	/**
	 * Unlike the fan-out setters, the per-control setters such as this one change only the widget
	 * passed in.
	 */
	public void setState1Type(int type, KControlFrameGUI control) {
		KPushButton3 pb3 = (KPushButton3) (control);
		pb3.setState1Type(type);
	}

	public void setState1Text(String state1) {
		for (int i = uiCrossRefs.size() - 1; i >= 0; --i) {
			KPushButton3 pb3 = (KPushButton3) uiCrossRefs.elementAt(i);
			pb3.setState1Text(state1);
		}
	}

	public void setState1Icon(Image icon1) {
		for (int i = uiCrossRefs.size() - 1; i >= 0; --i) {
			KPushButton3 pb3 = (KPushButton3) uiCrossRefs.elementAt(i);
			pb3.setState1Icon(icon1);
		}
	}

	public void setState2Type(int type, KControlFrameGUI control) {
		KPushButton3 pb3 = (KPushButton3) (control);
		pb3.setState2Type(type);
	}

	public void setState2Text(String text) {
		for (int i = uiCrossRefs.size() - 1; i >= 0; --i) {
			KPushButton3 pb3 = (KPushButton3) uiCrossRefs.elementAt(i);
			pb3.setState2Text(text);
		}
	}

	public void setState2Unit(String unit, KControlFrameGUI control) {
		KPushButton3 pb3 = (KPushButton3) (control);
		pb3.setState2Unit(unit);
	}

	public void setToggleTextNormal(String text, KControlFrameGUI control) {
		KPushButton3 pb3 = (KPushButton3) (control);
		pb3.setToggleTextNormal(text);
	}

	public void setToggleTextToggled(String text, KControlFrameGUI control) {
		KPushButton3 pb3 = (KPushButton3) (control);
		pb3.setToggleTextToggled(text);
	}

	public void setToggleIconNormal(
		Image icon,
		Image disabledImage,
		KControlFrameGUI control) {
		KPushButton3 pb3 = (KPushButton3) (control);
		pb3.setToggleIconNormal(icon, disabledImage);
	}

	public void setToggleIconToggled(
		Image icon,
		Image disabledImage,
		KControlFrameGUI control) {
		KPushButton3 pb3 = (KPushButton3) (control);
		pb3.setToggleIconToggled(icon, disabledImage);
	}

	public void setToggled(boolean isToggled) {
		for (int i = uiCrossRefs.size() - 1; i >= 0; --i) {
			KPushButton3 pb3 = (KPushButton3) uiCrossRefs.elementAt(i);
			pb3.setToggled(isToggled);
		}
	}

	/**
	 * Unlike setValue(double), this overload skips the superclass and the embedded dimmer and sets
	 * the value on each push button directly.
	 */
	public void setValue(int newValue) {
		for (int i = uiCrossRefs.size() - 1; i >= 0; --i) {
			KPushButton3 pb3 = (KPushButton3) uiCrossRefs.elementAt(i);
			pb3.setValue(newValue);
		}
	}

	/**
	 * Requires at least one widget in uiCrossRefs, since only the first one is read.
	 */
	public StateNode getState() {

		StateNode dimmerNode = super.getState();

		StateNode pbNode = new StateNode();
		pbNode.setName("CP-PB3");

		// use first component ref
		KPushButton3 pb3 = (KPushButton3) uiCrossRefs.elementAt(0);

		// headline text (common)
		pbNode.setProperty("@DS_HEADLINE_TEXT", ((KControlFrameGUI) pb3).getHeadlineText());

		// button1 text
		if (textIcon == 1) {
			// With textIcon 1, button1 is saved as the text that matches the current toggle state.
			// Any other textIcon value saves the toggle icon's image path instead.
			if (pb3.isToggled()) {
				pbNode.setProperty(
					"@DS_BUTTON1_TEXT",
					pb3.getToggleTextToggled());
			} else {
				pbNode.setProperty(
					"@DS_BUTTON1_TEXT",
					pb3.getToggleTextNormal());
			}
		} else {
			pbNode.setProperty(
				"@DS_BUTTON1_ICON",
				getImagePath(pb3.getToggleButtonIcon()));
		}

		// x,y of button1 center point (relative)
		Rectangle toggleBounds = pb3.getToggleButtonBounds();
		// The center points are computed by getButtonCenter from each button's bounds.
		Point toggleCenter = getButtonCenter(pb3, toggleBounds);
		pbNode.setProperty("@DS_X1", new Integer(toggleCenter.x));
		pbNode.setProperty("@DS_Y1", new Integer(toggleCenter.y));

		// x,y of button2 center point (relative)
		Rectangle rightBounds = pb3.getRightButtonBounds();
		Point rightCenter = getButtonCenter(pb3, rightBounds);
		pbNode.setProperty("@DS_X2", new Integer(rightCenter.x));
		pbNode.setProperty("@DS_Y2", new Integer(rightCenter.y));

		// state1 text/icon
		if (state1Type == 2) {
			// state1Type 2 saves text; any other type saves the icon path.
			pbNode.setProperty("@DS_STATE1_TEXT", pb3.getState1Text());
		} else {
			pbNode.setProperty(
				"@DS_STATE1_ICON",
				getImagePath(pb3.getState1Icon()));
		}

		// state2 text
		if (state2Type == 2) {
			// For any state2Type other than 2, no state2 property is written.
			pbNode.setProperty("@DS_STATE2_TEXT", pb3.getState2Text());
		}

		// confirm text
		pbNode.setProperty("@DS_CONFIRM_TEXT", pb3.getConfirmText());

		// nodes from dimmer
		pbNode.setProperty(
			"@DS_LEFTBX",
			dimmerNode.getProperty("@DS_LEFTBX"));
		pbNode.setProperty(
			"@DS_LEFTBY",
			dimmerNode.getProperty("@DS_LEFTBY"));
		pbNode.setProperty(
			"@DS_RIGHTBX",
			dimmerNode.getProperty("@DS_RIGHTBX"));
		pbNode.setProperty(
			"@DS_RIGHTBY",
			dimmerNode.getProperty("@DS_RIGHTBY"));
		pbNode.setProperty(
			"@DS_LEFT_SLIDERX",
			dimmerNode.getProperty("@DS_LEFT_SLIDERX"));
		pbNode.setProperty(
			"@DS_LEFT_SLIDERY",
			dimmerNode.getProperty("@DS_LEFT_SLIDERY"));
		pbNode.setProperty(
			"@DS_RIGHT_SLIDERX",
			dimmerNode.getProperty("@DS_RIGHT_SLIDERX"));
		pbNode.setProperty(
			"@DS_RIGHT_SLIDERY",
			dimmerNode.getProperty("@DS_RIGHT_SLIDERY"));
		pbNode.setProperty(
			"@DS_ANCHOR_X",
			dimmerNode.getProperty("@DS_ANCHOR_X"));
		pbNode.setProperty(
			"@DS_ANCHOR_Y",
			dimmerNode.getProperty("@DS_ANCHOR_Y"));

		// popup menu open
		pbNode.setProperty(
			"@DS_POPUP_OPEN",
			new Boolean(pb3.isPopupOpen()));

		// Only the listed dimmer keys are carried over, and the dimmer's own node is not returned.
		return pbNode;
	}

	protected boolean isPB3() {
		return true;
	}
}
