package com.zennotec.cp.app.gui.additional;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionComponent;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.trolltech.qt.QtJambiObject;
import com.trolltech.qt.gui.QFont;

///////////////////////////////////////////////////////////////////////////
/**
 * Recommended for usage in PIN requests.
 * 
 * Custom delete button is the delete button that may have another label on
 * it. Pressing it fires a backspace action from this control.
 * 
 */

public class KPinControl extends KDigitsControl {

	/**
	 * Custom delete button
	 */
	protected KPushButton delete = new KPushButton("DEL");

	public KPinControl() {
		// The super constructor may call setFont before the delete field is assigned; setFont
		// below allows for that.
		super();

		((KScrollableComponent) delete).setBounds(
				2.0 * (BUTTON_SIZE.width() + horizontalGap),
				3.0 * (BUTTON_SIZE.height() + verticalGap),
				BUTTON_SIZE.width(),
				BUTTON_SIZE.height()
				);

		((KActionComponent) delete).addKActionListener(this);
		// The button starts disabled; callers enable it through setDeleteEnabled.
		delete.setEnabled(false);

		if (font != null) {
			((KComponent) delete).setFont(font);
		}

		add(delete);
	}
	
	public void release() {
		// After release, setFont returns early, but setDeleteText and setDeleteEnabled would
		// throw.
		delete = null;
		super.release();
	}

	public void setFont(QFont font) {
		super.setFont(font);

		if (delete == null) {
			return; // super realy is not yet initialized, so all its members are
					// null.
		}

		((KComponent) delete).setFont(font);
	}

	public void setDeleteText(String text) {
		delete.setText(text);
	}

	public void setDeleteEnabled(boolean enabled) {
		delete.setEnabled(enabled);
	}

	protected void buttonPressed(KAction ae, int repeatSequence) {
		if (((QtJambiObject) ae.getSource()).equals(delete)) {
			// just repack delete event as a backspace action of this control
			KAction realDelete = new KAction(this, KAction.ACTION_DELETE);
			fireKActionEvent(repeatSequence, realDelete);
		} else {
			super.buttonPressed(ae, repeatSequence);
		}
	}
}
