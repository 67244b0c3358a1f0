/*
 * Stacks a phone-mode numpad under a top strip that holds a text label and a delete button, and
 * edits the dialled number as their actions arrive. Short releases append a digit, '*' or '#', or
 * drop the last character. A long press on delete clears the whole field, and its long release
 * hides the button. Each edit calls the one change listener with a shared event. setText slides
 * the label left once the text is wider than the space before the delete button, so the latest
 * characters stay in view.
 */
package com.zennotec.cp.app.gui.additional;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KChangeEvent;
import com.zennotec.cp.app.gui.basic.KChangeListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KControlPanel;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.gui.QLine;

/**
 * Phone view is a panel for displaying a phone numpad for phone dialing.
 * The entered phone number is displayed in a text field above the phone numpad.  
 */

public class KPhoneControl extends KPanel implements KActionListener {

	private static final int TEXT_INPUT_HEIGHT_9 = 79;
	private static final int TEXT_INPUT_HEIGHT_12 = 107;

	private static final int HGAP_9 = 12;
	private static final int HGAP_12 = 15;

	private static final KInsets TEXT_INSETS_9 = new KInsets(0, 12, 32, 12);
	private static final KInsets TEXT_INSETS_12 = new KInsets(0, 15, 46, 15);

	private KLabel text;
	private KPushButton delete;

	private double labelWidth;

	private KNumpadControl numpad = new KNumpadControl(true);
	private KChangeListener changeListener;
	private KChangeEvent changeEvent;

	public KPhoneControl(String name) {
		super(name, true);
		
		KControlPanel panel;
		KMultipartImage icon;
		boolean is9Inch;
		int textFieldHeight;
		int hGap;
		int buttonWidth;
		KInsets insets;
		int width;

		is9Inch = KUtils.is9Inch();
		textFieldHeight = is9Inch ? TEXT_INPUT_HEIGHT_9 : TEXT_INPUT_HEIGHT_12;
		
		// The control is the numpad plus the text strip in height, and the numpad is moved down by
		// the strip height so the strip sits at the top.
		setSize(numpad.getWidth(), numpad.getHeight() + textFieldHeight);
		numpad.setPositionY(textFieldHeight);
		numpad.addKActionListener(this);
		add(numpad);
	
		panel = new KControlPanel("Text Field Panel with delete button", false);
		width = (int)getWidth();
		panel.setBounds(0, 0, width, textFieldHeight);
		// The separator is drawn on the panel's last pixel row, textFieldHeight - 1.
		panel.setSeparator(new QLine(0, textFieldHeight - 1, width, textFieldHeight - 1));
		panel.setBackground(KSkinManager.getLinearGradient("EditField", "Background", 0, 0, 0, textFieldHeight));
		
		icon = KSkinManager.getImage("06", "118");
		delete = new KPushButton(null);
		hGap = is9Inch ? HGAP_9 : HGAP_12;
		// The button is the icon plus one gap on each side (on 9-inch, 12 + 12 + icon width); it
		// sits flush right and spans the strip's full height.
		buttonWidth = hGap + hGap + icon.getWidth();
		delete.setBounds(width - buttonWidth, 0, buttonWidth, textFieldHeight);
		delete.setIcon(icon);
		delete.addKActionListener(this);
		
		insets = is9Inch ? TEXT_INSETS_9 : TEXT_INSETS_12;
		text = new KLabel("");
		text.setTextInsets(insets);
		// labelWidth is the threshold setText compares the measured text against.
		labelWidth = delete.getX() + insets.left;
		text.setBounds(0, 0, labelWidth, panel.getHeight());
		text.setVerticalAlignment(KComponent.ALIGNMENT_BOTTOM);
		text.setForeground(KSkinManager.getColor("EditField", "Foreground"));
		text.setFont(KSkinManager.getFont("EditField", "Font"));
		text.setRTL(false);
		
		// The field starts empty, so delete starts hidden; appendText shows it and removing the
		// last character hides it again.
		delete.setVisible(false);
		
		panel.add(text);
		panel.add(delete);
		add(panel);
	}

	protected void release() {
		super.release();
		
		text = null;
		delete = null;
		numpad = null;
		changeListener = null;
		changeEvent = null;
	}

	public void setKChangeListener(KChangeListener listener) {
		changeListener = listener;
	}

	public String getValue() {
		return text.getText();
	}

	public void setValue(String value) {
		// A null value becomes empty; the change listener is not notified here.
		value = value == null ? "" : value.trim();
		setText(value);
		delete.setVisible(value.length() > 0);
	}

	/**
	 * @see com.zennotec.cp.app.gui.basic.KActionListener#risingEdge(com.zennotec.cp.app.gui.basic.KAction)
	 */
	public void risingEdge(KAction action) {
		if (delete != null) {
			// The button stays opaque only while pressed; both release handlers set it back to
			// transparent.
			if (action.getSource() == delete) {
				delete.setTransparent(false);
			}
		}
	}

	/**
	 * @see com.zennotec.cp.app.gui.basic.KActionListener#longPress(com.zennotec.cp.app.gui.basic.KAction)
	 */
	public void longPress(KAction action) {
		// The field is cleared both for a long press on delete and for any action already typed
		// ACTION_DELETE, and the numpad buttons are then re-enabled.
		if ((delete != null && action.getSource() == delete) || action.getActionType() == KAction.ACTION_DELETE) {
			resetTextField();
			numpad.setButtonsEnabled(true);
		}
	}
	
	protected void resetTextField() {
		// Clearing an empty field changes nothing, so no event is sent.
		if (text.getText().length() > 0) {
			setText("");
			if (changeListener != null) {
				changeListener.stateChanged(getChangeEvent());
			}
		}
	}

	/**
	 * @see com.zennotec.cp.app.gui.basic.KActionListener#releasedLong(com.zennotec.cp.app.gui.basic.KAction)
	 */
	public void releasedLong(KAction action) {
		// longPress has already cleared the field, so only the button needs restoring; any other
		// long release counts as a short one.
		if (action.getSource() == delete) {
			delete.setTransparent(true);
			delete.setVisible(false);
		} else {
			buttonReleased(action.getActionType());
		}
	}

	/**
	 * @see com.zennotec.cp.app.gui.basic.KActionListener#releasedShort(com.zennotec.cp.app.gui.basic.KAction)
	 */
	public void releasedShort(KAction action) {
		if (action.getSource() == delete) {
			delete.setTransparent(true);
			buttonReleased(KAction.ACTION_DELETE);
		} else {
			buttonReleased(action.getActionType());
		}
	}

	private void buttonReleased(int actionType) {
		String txt;
		
		// 18 is the type the numpad's mapActionEvent gives its '#' button.
		if (actionType == 18) {
			appendText("#");
		} else
		if (actionType == KAction.ACTION_DIAL_ASTERISK) {
			appendText("*");
		} else
		if (actionType == KAction.ACTION_DELETE) {
			txt = text.getText();
			if (txt.length() > 0) {
				setText(txt.substring(0, txt.length() - 1));
				if (changeListener != null) {
					changeListener.stateChanged(getChangeEvent());
				}
			}
			// This tests the text before the removal, so a length of 1 means the field has just
			// become empty.
			if (txt.length() == 1) {
				delete.setVisible(false);
			}
		} else {
			// digit action types are offset by 100
			appendText(String.valueOf(actionType - 100));
		}
	}

	private void appendText(String newText) {
		setText(text.getText() + newText);
		if (changeListener != null) {
			changeListener.stateChanged(getChangeEvent());
		}
		delete.setVisible(true);
	}

	/**
	 * One event is created lazily and reused for every notification.
	 */
	private KChangeEvent getChangeEvent() {
		if (changeEvent == null) {
			changeEvent = new KChangeEvent(this);
		}
		return changeEvent;
	}
	
	private void setText(String string) {
		double textWidth;
		
		text.setText(string);
		// If the text plus both insets is 300 and labelWidth is 250, the label is widened to 300
		// and moved to x = -50, clipping the start of the text; once it fits again, the width and
		// position are restored, but only if the label had been shifted.
		textWidth = text.getFontMetrics().width(string) + text.getTextInsets().left + text.getTextInsets().right;
		if (textWidth <= labelWidth) {
			if (text.x() < 0) {
				text.setWidth(labelWidth);
				text.setPositionX(0);
			}
		} else {
			text.setWidth(textWidth);
			text.setPositionX(labelWidth - textWidth);
		}
	}

	
}
