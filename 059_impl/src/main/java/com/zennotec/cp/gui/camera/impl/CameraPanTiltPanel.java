/*
 * Holds four direction buttons, left, right, up and down, each with a skin icon, shown highlighted
 * and placed by CamGuiMetrics. mapActionEvent replaces a button's action with a new KAction whose
 * source is this panel and whose type names the direction. Listeners such as CameraPanel can then
 * test for the panel as source and read the direction from the action type.
 */
package com.zennotec.cp.gui.camera.impl;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionPanel;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;

/**
 * A panel to encapsulate the pan/tilt controls
 * 
 */
public class CameraPanTiltPanel extends KActionPanel {

	private KPushButton left;
	private KPushButton right;
	private KPushButton up;
	private KPushButton down;

	/**
	 * Create a new CameraPanTiltPanel
	 */
	public CameraPanTiltPanel() {
		super("camera-pan-tilt-panel");
		// Two grid cells wide on a 9-inch display, three otherwise, and one cell high.
		setSize(GUIConstants.getCellSize(KUtils.is9Inch() ? 2 : 3, 1));
		setFunctionLineHeight(1);

		left = new KPushButton((String) null);
		left.setBounds(CamGuiMetrics.getControlBtnBoundsLeft());
		left.setIcon(KSkinManager.getImage("03", "054"));
		left.setHighlighted(true);
		add(left);

		right = new KPushButton((String) null);
		right.setBounds(CamGuiMetrics.getControlBtnBoundsRight());
		right.setIcon(KSkinManager.getImage("03", "055"));
		right.setHighlighted(true);
		add(right);

		up = new KPushButton((String) null);
		up.setBounds(CamGuiMetrics.getControlBtnBoundsUp());
		up.setIcon(KSkinManager.getImage("03", "052"));
		up.setHighlighted(true);
		add(up);

		down = new KPushButton((String) null);
		down.setBounds(CamGuiMetrics.getControlBtnBoundsDown());
		down.setIcon(KSkinManager.getImage("03", "053"));
		down.setHighlighted(true);
		add(down);
	}

	/** {@inheritDoc} */
	protected KAction mapActionEvent(int kType, KAction action) {

		// action types 0 and 1 are not mapped
		if (kType == 0 || kType == 1) {
			// No action is produced for these types.
			return null;
		}

		// The source is compared by identity with the four button fields.
		KComponent source = action.getSource();

		// map each direction button to the action type handled by the listener
		if (source == left) {
			return new KAction(this, KAction.ACTION_PUSH_LEFT);
		} else if (source == right) {
			return new KAction(this, KAction.ACTION_PUSH_RIGHT);
		} else if (source == up) {
			return new KAction(this, KAction.ACTION_PUSH_UP);
		} else if (source == down) {
			return new KAction(this, KAction.ACTION_PUSH_DOWN);
		}
		// An action from any other source yields no mapped action.
		return null;
	}

	/** {@inheritDoc} */
	protected void release() {
		// The parent releases first; then the button references are dropped.
		super.release();
		left = null;
		right = null;
		up = null;
		down = null;
	}
}
