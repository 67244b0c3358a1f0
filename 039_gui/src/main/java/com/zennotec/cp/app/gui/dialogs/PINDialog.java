/*
 * Runs a PIN entry dialog on top of the numpad dialog, with an optional label beside the numpad
 * that lists user group names. Digit presses are appended to a buffer, and the edit field marks
 * the next entry position. At the fourth digit the numpad locks and OK is enabled. On OK the
 * buffer is parsed into enteredPin. The dialog then hides, or with auto-hide off it wakes a thread
 * waiting on showLock, which can then read getPin. When both header and groups are null, the base
 * numpad size is used and the label is hidden.
 */
package com.zennotec.cp.app.gui.dialogs;

import com.zennotec.cp.app.gui.additional.KDigitsControl;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KActionPanel;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KControlPanel;
import com.zennotec.cp.app.gui.basic.KEditField;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QSizeF;

public class PINDialog extends NumpadDialog implements KActionListener {

	private static final QSizeF DIALOG_SIZE_9 = new QSizeF(390, 310);
	private static final QSizeF DIALOG_SIZE_12 = new QSizeF(498, 407);

	private static final KInsets META_INFO_INSETS_9 = new KInsets(6, 20, 0, 12);
	private static final KInsets META_INFO_INSETS_12 = new KInsets(4, 25, 0, 15);

	protected KEditField field;
	
	/**
	 * Holds -1 after setLevel, or after OK with an empty buffer; otherwise the parsed buffer, so
	 * "0042" becomes 42.
	 */
	private int enteredPin;
	private boolean isAutoHide = true;
	
	protected KLabel metaInfo;
	
	private String usergroupHeader;
	private String[] usergroups;
	private int level;
	protected StringBuffer buffer;

	public PINDialog(String usergroupHeader, String[] usergroups) {
		super("Pin dialog");
		this.usergroupHeader = usergroupHeader;
		this.usergroups = usergroups;
		
		// without user groups only the plain numpad is shown
		if (this.usergroupHeader == null && this.usergroups == null) {
			updateDialogSize();
		}
		
		buffer = new StringBuffer(4);
		
		numpad.setPlusMinusVisible(false);
		numpad.setDotVisible(false);
	}
	
	@Override
	protected void performShowAnimation() {
		if (field != null) {
			field.startBlinkCursor();
		}
	}

	@Override
	protected void performHideAnimation() {
		if (field != null) {
			field.stopBlinkCursor();
		}
	}
	
	public void setAutoHide(boolean autohide) {
		this.isAutoHide = autohide;
	}

	@Override
	protected QSizeF getDialogSize() {
		return KUtils.is9Inch() ? DIALOG_SIZE_9 : DIALOG_SIZE_12;
	}

	public void setUsergroups(String header, String[] usergroups) {
		// The dialog is resized only when it switches between numpad-only mode and group-list
		// mode.
		boolean wasNumpadOnly = (usergroupHeader == null && this.usergroups == null);
		this.usergroupHeader = header;
		this.usergroups = usergroups;
		boolean isNumpadOnly = (usergroupHeader == null && this.usergroups == null);
		
		if (wasNumpadOnly != isNumpadOnly) {
			updateDialogSize();
		}
		if (!isNumpadOnly) {
			setMetaInformation(header, usergroups, level);
		}
	}
	
	private void updateDialogSize() {
		boolean numpadOnly = (usergroupHeader == null && this.usergroups == null);
		// Numpad-only mode takes the base NumpadDialog size; otherwise the 9-inch or 12-inch size
		// from the override below is used.
		setSize(numpadOnly ? super.getDialogSize() : getDialogSize());
		final double width = getWidth();
		
		headerPanel.setWidth(width);
		footerPanel.setWidth(width);
		mainAreaPanel.setWidth(width);
		numpad.setWidth(width);

		field.setWidth(width);
		field.getParent().setWidth(width);
		
		metaInfo.setVisible(!numpadOnly);
		
		if (headerTitle.isRTL()) {
			// For right-to-left titles, the title is shifted so that its right edge sits
			// HEADER_XOFFSET inside the dialog's right edge.
			headerTitle.setPositionX(width - getHeaderTitleMaxWidth() - HEADER_XOFFSET);
		}
		headerTitle.setWidth(getHeaderTitleMaxWidth());
		
		//footer buttons
		int buttonsCount = getButtonsCount();
		if (buttonsCount > 0) {
			// The width is split evenly over the buttons, counting one separator width. Button2
			// starts where button1 ends, and only these two buttons are laid out here.
			double buttonWidth = (width + BUTTONS_SEPARATOR_WIDTH) / buttonsCount;
			button1.setWidth(buttonWidth);
			button2.setPositionX(buttonWidth);
			button2.setWidth(buttonWidth);
		}
	}

	protected void initTextField(KPanel textFieldPanel) {
		field = new KEditField((byte) 1);
		field.setBounds(0, 0, textFieldPanel.getWidth(), textFieldPanel.getHeight());
		textFieldPanel.add(field);
	}
	
	@Override
	protected void initAdditionalComponents(KPanel mainAreaPanel) {
		// The old numpad width is captured before the numpad is widened, so the label can fill the
		// gap. For example, a 250-wide numpad in a 390-wide area gives a label at x=250 that is
		// 140 wide.
		double numpadWidth = numpad.getWidth();
		
		numpad.getSeparators()[0].setLine(0, -1, (int)mainAreaPanel.getWidth(), -1);
		numpad.setWidth(mainAreaPanel.getWidth());
		
		metaInfo = new KLabel();
		metaInfo.setVerticalAlignment(KComponent.ALIGNMENT_TOP);
		metaInfo.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
		metaInfo.setWordwrap(true);
		metaInfo.setWordwrapLines(10);
		metaInfo.setTextInsets(is9Inch ? META_INFO_INSETS_9 : META_INFO_INSETS_12);			
		metaInfo.setBounds(numpadWidth, 0, numpad.getWidth() - numpadWidth, numpad.getHeight());
		metaInfo.setForeground(KSkinManager.getColor("DialogPIN", "Information Foreground"));
		metaInfo.setFont(KSkinManager.getFont("DialogPIN", "Information Font"));

		numpad.add(metaInfo);
	}
	
	private void setMetaInformation(String title, String info[], int level) {
		if (info != null) {
			StringBuffer buffer = new StringBuffer();
			String lineSeparator = System.getProperty("line.separator");
			
			buffer.append(title).append(lineSeparator);
			int textlines = 0;

			// Starts at index level - 1, so level 1 lists all groups; level 0 also lists all
			// groups.
			for (int i = Math.max(level - 1, 0); i < info.length; i++) {
				String groupName = info[i];
				
				if (groupName != null) {
					buffer.append(lineSeparator);
					buffer.append(groupName);
					textlines++;
				}
			}
			
			// Pads with empty lines so the text always has one line per array slot. For example,
			// level 3 with 4 groups lists the two names at indices 2 and 3 and then adds 2 blank
			// lines; null names are padded the same way.
			for (int i = textlines; i < info.length; i++) {
				buffer.append(lineSeparator);
			}
			
			buffer.append(" "); // blank space before wrapping text
			metaInfo.setText(buffer.toString());
		} else {
			metaInfo.setText("");
		}
	}
	
	/**
	 * Prepares a fresh entry: the group list is redrawn from this level, the buffer is emptied, OK
	 * is disabled, digits are re-enabled, delete is hidden and enteredPin is reset to -1.
	 */
	public void setLevel(int level) {
		this.level = level;
		setMetaInformation(usergroupHeader, usergroups, level);
		field.setPINActiveEntry(0);
		buffer = new StringBuffer();
		 
		setOkEnabled(false);
		numpad.setButtonsEnabled(true);
		delete.setVisible(false);
		enteredPin = -1;
	}
		
	private void applyPin(int pin) {
		enteredPin = pin;
	}
	
	public int getPin() {
		return enteredPin;
	}
	
	public int getEnteredPin() {
		// The buffer only ever holds digits appended below, at most four of them, so the parse
		// sees a short numeric string.
		if (buffer.length() > 0) {
			return Integer.parseInt(buffer.toString());
		} else
			return -1;
	}

	protected void inactivityTimerElapsed() {
		//nothing
	}
	
	@Override
	protected void buttonReleased(int actionType) {
		 // Action codes are 7 for OK, 6 for cancel and 13 for delete; any other code is treated as
		 // a digit press.
		 if (actionType == 7) { // OK
				applyPin(getEnteredPin());
				
				if (isAutoHide) {
					hideDialog();
				} else {		 
					notifyListener();
				}
			} else if (actionType == 6) { // cancel
				hideDialog();
			} else if (actionType == 13) { // delete
				buffer.deleteCharAt(buffer.length() - 1);
				field.setPINActiveEntry(buffer.length());
				
				// A length of 3 after a delete means the buffer was full, so digit entry is
				// reopened and OK is withdrawn.
				if (buffer.length() == 3) {
					numpad.setButtonsEnabled(true);
					setOkEnabled(false);
				}
				if (buffer.length() == 0) {
					delete.setVisible(false);
				}
			} else {
				// digit buttons report 100 + digit
				int digit = actionType - 100;
				buffer.append(digit);
				
				// The fourth digit completes the PIN. It blocks further digits and passes -1 so
				// that no entry position is marked.
				if (buffer.length() == 4) {
					setOkEnabled(true);
					numpad.setButtonsEnabled(false);
					field.setPINActiveEntry(-1);
				} else {
					field.setPINActiveEntry(buffer.length());
				}
				
				if (buffer.length() > 0) {
					delete.setVisible(true);
				}
			}
	}
	
	/**
	 * Counts the notice and wakes one thread waiting on showLock, without hiding the dialog.
	 */
	private void notifyListener() {
		synchronized (showLock) {
			showLockNotices++;
			showLock.notify();
		}
	}

	/**
	 * Clears only the digits and the entry marker; the OK, numpad and delete states are left as
	 * they were.
	 */
	protected void resetTextField() {
		buffer.setLength(0);
		field.setPINActiveEntry(0);
	}

}
