package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QPixmap;

/**
 * MGUI implementation of Panel Control Push Button 1 (type 0).
 *
 */
public class KPushButton1 extends KControlFrame {
	
	/**
	 * The push button itself.
	 */
	protected KMultiStateButton button;

	/**
	 * Create a new KPushButton1 with the given button icon type.
	 */
	public KPushButton1(int numCols, int buttonIconType, QColor functionLineColor) {
		// Icon type 1 uses a light button (0 states); every other type uses two states.
		this(numCols, buttonIconType, functionLineColor,
				buttonIconType == 1 ? 0 : 2);
	}
	
	/**
	 * Create a new KPushButton1 with the given style.
	 */
	public KPushButton1(int numCols, boolean iconAnimation, QColor functionLineColor, int states) {
		// true maps to icon type 1 and false to icon type 2.
		this(numCols, iconAnimation
				? 1 : 2,
				functionLineColor, states);
	}
	
	/**
	 * Create a new KPushButton1 with the given style.
	 */
	public KPushButton1(int numCols, int buttonIconType, QColor functionLineColor, int states) {
		super(numCols, buttonIconType);
		
		this.setFunctionLineColor(functionLineColor);
		
		addTouchButtons(states);
	}
	
	/**
	 * Adds the touch button to its panel.
	 * @param states the number of button states, or 0 for a light button.
	 */
	protected void addTouchButtons(int states) {
		// differentiate between KLightButton and KMultistateButton
		button = (states == 0 ? new KLightButton() : new KMultiStateButton(states, buttonIconType != 3));
		// buttonIconType 3 creates a text button, so it needs setText and not setIcon.
		button.addKActionListener(this);

		button.setFont(KSkinManager.getFont("ControlFrame", "Information Font"));
		button.setForeground(KSkinManager.getColor("ControlFrame", "Headline Activated"));

		this.setHeadlineText("KPushButton1");
		
		addTouchComponent(button);
	}
	
	/**
	 * @return An int flag with one of the BJE Virtual Panel
	 * control type constants.
	 */
	public int getType() {
		return 0;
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
	 * Returns the location of the button.
	 * 
	 * @return the QRectF that defines the bounds of the button.
	 * This assumes that the origin of this is at the top-left corner.
	 */
	public QRectF getButtonBounds() {
		return button.getBounds();
	}

	/**
	 * Every action from this control is reported as type 5.
	 */
	protected KAction mapActionEvent(int kType, KAction action) {
		return new KAction(this, KAction.ACTION_PUSH);
	}
	
	public void setActivated(boolean activated) {
		super.setActivated(activated);
		// A light button shows activation as a value of 100 or 0, not as a state.
		if (button instanceof KLightButton) {
			((KLightButton)button).setValue(activated ? 100 : 0);
		} else {
			button.setState(activated
					? KMultiStateButton.STATE_ON : KMultiStateButton.STATE_OFF);
		}
	}
	
	/**
	 * The activation flag and the displayed state are set independently, so they may disagree.
	 */
	protected void setActivated(boolean activated, int state) {
		super.setActivated(activated);
		button.setState(state);
	}
	
	public void setButtonState(int state) {
		button.setState(state);
	}
}
