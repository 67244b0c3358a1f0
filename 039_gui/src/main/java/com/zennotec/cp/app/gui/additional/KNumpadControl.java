package com.zennotec.cp.app.gui.additional;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.skin.KSkinManager;

/**
 * The Numpad control consists of push buttons containing digits.
 * Intended to be used as a keyboard component for entering digits.
 * Extends KDigitsControl by adding dot and plus/minus, or asterix and sharp buttons.
 */

public class KNumpadControl extends KDigitsControl {

	protected KPushButton plusMinus;
	protected KPushButton dot;
	protected KPushButton asterix;
	protected KPushButton sharp;

	public KNumpadControl() {
		this(false);
	}
	
	public KNumpadControl(boolean phone) {
		super();
		
		if (phone) {
			// Phone layout: '#' fills the right cell and '*' the left cell of the fourth row, so
			// dot and plusMinus stay null.
			sharp = new KPushButton(null);
			sharp.setBounds(2 * (buttonWidth + horizontalGap), (3 * buttonHeight) + 1, buttonWidth, buttonHeight);
			sharp.setIcon(KSkinManager.getImage("06", "141"));
			sharp.setHighlighted(true);
			add(sharp);
			
			asterix = new KPushButton(null);
			asterix.setBounds(0.0, (3 * buttonHeight) + 1, buttonWidth, buttonHeight);
			asterix.setIcon(KSkinManager.getImage("06", "140"));
			asterix.setHighlighted(true);
			add(asterix);
		} else {
			// Non-phone layout: '.' on the right and '+/-' on the left of the fourth row, so
			// asterix and sharp stay null.
			dot = new KPushButton(null);
			// The x offset is two button widths plus two gaps, which puts the button in the third
			// column.
			dot.setBounds(2 * (buttonWidth + horizontalGap), (3 * buttonHeight) + 1, buttonWidth, buttonHeight);
			dot.setIcon(KSkinManager.getImage("06", "134"));
			dot.setHighlighted(true);
			add(dot);
			
			plusMinus = new KPushButton(null);
			plusMinus.setBounds(0.0, (3 * buttonHeight) + 1, buttonWidth, buttonHeight);
			plusMinus.setIcon(KSkinManager.getImage("06", "133"));
			plusMinus.setHighlighted(true);
			add(plusMinus);
		}
	}

	/**
	 * Only one pair of the four buttons was ever created, so clearing all four covers both
	 * layouts.
	 */
	public void release() {
		super.release();
		
		dot = null;
		plusMinus = null;
		asterix = null;
		sharp = null;
	}

	/**
	 * Enables or disables '.' button.
	 * @param enabled if value is true the '.' button will be enabled, otherwise - will be disabled
	 */
	public void setDotEnabled(boolean enabled) {
		// Each setter is a no-op when its button belongs to the other layout.
		if (dot != null) {
			dot.setEnabled(enabled);
		}
	}

	/**
	 * Enables or disables '+/-' button.
	 * @param enabled if value is true the '+/-' button will be enabled, otherwise - will be disabled
	 */
	public void setPlusMinusEnabled(boolean enabled) {
		if (plusMinus != null) {
			plusMinus.setEnabled(enabled);
		}
	}

	/**
	 * Sets visibility of '.' button.
	 * @param visible if value is true the '.' button will be visible.
	 */
	public void setDotVisible(boolean visible) {
		if (dot != null) {
			dot.setVisible(visible);
		}
	}

	/**
	 * Sets visibility of '+/-' button.
	 * @param visible if value is true the '+/-' button will be visible.
	 */
	public void setPlusMinusVisible(boolean visible) {
		if (plusMinus != null) {
			plusMinus.setVisible(visible);
		}
	}
	
	/**
	 * Enables or disables '*' button.
	 * @param enabled if value is true the '*' button will be enabled, otherwise - will be disabled
	 */
	public void setAsterixEnabled(boolean enabled) {
		if (asterix != null) {
			asterix.setEnabled(enabled);
		}
	}
	
	/**
	 * Enables or disables '#' button.
	 * @param enabled if value is true the '#' button will be enabled, otherwise - will be disabled
	 */
	public void setSharpEnabled(boolean enabled) {
		if (sharp != null) {
			sharp.setEnabled(enabled);
		}
	}
	
	/**
	 * Sets visibility of '*' button.
	 * @param visible if value is true the '*' button will be visible.
	 */
	public void setAsterixVisible(boolean visible) {
		if (asterix != null) {
			asterix.setVisible(visible);
		}
	}
	
	/**
	 * Sets visibility of '#' button.
	 * @param visible if value is true the '#' button will be visible.
	 */
	public void setSharpVisible(boolean visible) {
		if (sharp != null) {
			sharp.setVisible(visible);
		}
	}

	/**
	 * @see com.zennotec.cp.app.gui.basic.KActionComponent#mapActionEvent(int, com.zennotec.cp.app.gui.basic.KAction)
	 */
	protected KAction mapActionEvent(int kType, KAction action) {
		// The layout is told apart by which buttons exist: dot non-null means the decimal layout,
		// asterix non-null means the phone layout. Any other source falls through to the digit
		// mapping in the superclass.
		KAction result = null;

		if (dot != null) {
			if (dot == action.getSource()) {
				result = new KAction(this, KAction.ACTION_DOT);
			} else
			if (plusMinus == action.getSource()) {
				result = new KAction(this, KAction.ACTION_PLUS_MINUS);
			} else {
				result = super.mapActionEvent(kType, action);
			}
		} else
		if (asterix != null) {
			// In the phone layout '#' maps to action type 18 and '*' to 15.
			// KPhoneControl.buttonReleased relies on these exact values.
			if (sharp == action.getSource()) {
				result = new KAction(this, 18);
			} else 
			if (asterix == action.getSource()) {
				result = new KAction(this, KAction.ACTION_DIAL_ASTERISK);
			} else {
				result = super.mapActionEvent(kType, action);
			}
		} else {
			result = super.mapActionEvent(kType, action);
		}
		return result;
	}
	
}
