package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QPixmap;

/**
 * MGUI implementation of Panel Control Push Button 2 (type 1).
 *
 */
public class KPushButton2 extends KControlFrame {

	/**
	 * The push button itself.
	 */
	protected KMultiStateButton button;

	/**
	 * Create a new PushButton2 with the given button icon type.
	 */
	public KPushButton2(int numCols, int buttonIconType) {
		super(numCols, buttonIconType);
		
		addTouchButtons();
	}
	
	protected void addTouchButtons() {
		this.setFunctionLineColor(KSkinManager.getColor("ControlFrame", "Function Line Light"));
		
		// Icon type 1 uses a light button, type 3 a text button, and all others a two-state icon
		// button.
		if (buttonIconType == 1) {
			button = new KLightButton();
		} else {
			button = new KMultiStateButton(2, buttonIconType != 3);
		}
		button.setFont(KSkinManager.getFont("ControlFrame", "Information Font"));
		button.setForeground(KSkinManager.getColor("ControlFrame", "Headline Activated"));
		button.addKActionListener(this);

		this.setHeadlineText("PushButton2");
		
		addTouchComponent(button);
	}

	/**
	 * Set the image to be used in the given state.
	 * @param state The state value, one of <code>KMultiStateButton.STATE_*</code>.
	 * @param image the KMultipartImage to use for the given state,
	 * or <code>null</code> to clear the image in that state.
	 */
	public void setIcon(int state, KMultipartImage image) {
		button.setIcon(state, image);
	}
	
	/**
	 * Set the text to be used in the given state.
	 * @param state The state value, one of <code>KMultiStateButton.STATE_*</code>.
	 * @param text the String to use for the given state,
	 * or <code>null</code> to clear the text in that state.
	 */
	public void setText(int state, String text) {
		button.setText(state, text);
	}

	/**
	 * @return the icon for the current state of the button,
	 * or <code>null</code> if no icon for this state is set.
	 */
	public QPixmap getIcon() {
		return getButtonIcon(button);
	}

	/**
	 * @return the text for the current state of the button,
	 * or <code>null</code> if no text for this state is set.
	 */
	public String getText() {
		return button.getText();
	}

	/**
	 * @return An int flag with one of the BJE Virtual Panel
	 * control type constants.
	 */
	public int getType() {
		return 1;
	}
	
	public void setActivated(boolean activated) {
		super.setActivated(activated);
		if (button != null) {
			if (button instanceof KLightButton) {
				((KLightButton)button).setValue(activated ? 100 : 0);
			} else {
				button.setState(activated
						? KMultiStateButton.STATE_ON : KMultiStateButton.STATE_OFF);
			}
		}
	}

	/**
	 * Returns the location of the button.
	 * 
	 * @return the QRectF that defines the bounds of the button.
	 * This assumes that the origin of this is at the top-left corner.
	 */
	public QRectF getButtonBounds() {
		return button.getBounds();
	}

	protected KAction mapActionEvent(int kType, KAction action) {
		// Presses are reported as 3 when the control is activated and 2 otherwise, using the state
		// before the press.
		return new KAction(this, isActivated()
				? KAction.ACTION_OFF : KAction.ACTION_ON);
	}
}
