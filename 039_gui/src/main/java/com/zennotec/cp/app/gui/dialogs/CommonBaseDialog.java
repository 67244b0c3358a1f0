/*
 * Drives a BaseDialog from a DialogInfo. setInfo stores the info, builds the dialog and attaches
 * the info's listener. After that, the overrides answer layout questions (content types, button
 * count, button texts and icons, clock) from the info's type and fields. updateDialog copies the
 * current info values into whichever header, content and button widgets exist. A short or long
 * release hides the dialog through the DialogManager singleton.
 */
package com.zennotec.cp.app.gui.dialogs;

import com.zennotec.cp.app.gui.dialogs.info.DialogInfo;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.gui.QColor;

class CommonBaseDialog extends BaseDialog {

	protected DialogInfo		info;

	protected CommonBaseDialog(String title) {
		super(title);
	}

	@Override
	public QColor getFogColor() {
		// Before setInfo, info is null and the base fog colour is used; the other overrides read
		// info directly and need setInfo to have run.
		return info == null ? super.getFogColor() : info.getFogColor();
	}

	protected boolean isCommonDialog() {
		return true;
	}

	protected boolean isClock() {
		return DialogUtils.isClock(info.getType());
	}

	protected int getButtonsCount() {
		return DialogUtils.getButtonsCount(info.getType());
	}

	/**
	 * Button 0 is the left button; any other number reads the right button.
	 */
	protected String getButtonText(int buttonNumber) {
		return buttonNumber == 0 ? info.getLeftButtonText() : info.getRightButtonText();
	}

	protected KMultipartImage getButtonIcon(int buttonNumber) {
		return buttonNumber == 0 ? info.getLeftButtonIcon() : info.getRightButtonIcon();
	}

	@Override
	protected int getContentType(int part) {
		// Parts 0 to 4 are header, main area, footer, separator and background fog; any other
		// value throws IllegalArgumentException.
		switch (part) {
		case 0:
			return info.getHeaderContentType();
		case 1:
			return info.getMainAreaContentType();
		case 2:
			return info.getFooterContentType();
		case 3:
			return info.getSeparatorContentType();
		case 4:
			return info.getBackgroundFogContentType();
		default:
			throw new IllegalArgumentException();
		}
	}

	@Override
	protected void updateDialog() {
		// headerTitle, headerInfo and button1 are written unconditionally, while the other widgets
		// are skipped when null.
		headerTitle.setText(info.getTitle());
		headerInfo.setText(info.getHeaderInfo());
		if (headerStatus != null) {
			headerStatus.setIcon(info.getHeaderStatusIcon());
		}
		if (contentIcon != null) {
			contentIcon.setIcon(info.getIcon());
		}
		if (contentText != null) {
			contentText.setText(info.getMessage());
		}
		if (contentClock != null) {
			contentClock.setText(info.getMessage());
		}
		button1.setText(info.getButtonText());
		if (button2 != null) {
			button2.setText(info.getRightButtonText());
		}
	}

	public void setInfo(DialogInfo info) {
		// Stored before initDialog so the overrides here that read info find it set.
		this.info = info;
		initDialog();
		addKActionListener(info.getListener());
		if (info.isSystemDialog()) {
			setUsesSystemLanguage(true);
		}
	}

	public DialogInfo getInfo() {
		return info;
	}

	@Override
	public void releasedLong(int id) {
		super.releasedLong(id);
		DialogManager.getInstance().hideDialog(this);
	}

	@Override
	public void releasedShort(int id) {
		super.releasedShort(id);
		DialogManager.getInstance().hideDialog(this);
	}
}
