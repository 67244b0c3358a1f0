/*
 * A footer-less, buttonless dialog that shows a 0 to 100 progress bar centred in its main area,
 * with the percentage as text in the header. Callers set the title and push progress values
 * through the two public methods.
 */
package com.zennotec.cp.impl.gui.email;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KProgressBar;
import com.zennotec.cp.app.gui.basic.KSlider;
import com.zennotec.cp.app.gui.dialogs.CustomBaseDialog;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QSizeF;

public class EMailSendingDialog extends CustomBaseDialog {

	private KSlider progressBar;

	protected EMailSendingDialog() {
		super("EMail Sending Dialog");
		initDialog();
	}

	/**
	 * The height is reduced by FOOTER_HEIGHT because this dialog draws no footer.
	 */
	protected QSizeF getDialogSize() {
		return new QSizeF(DIALOG_SIZE.width(),
				DIALOG_SIZE.height() - FOOTER_HEIGHT);
	}

	protected void initFooterUI(KPanel parent) {
		// no footer
	}

	protected void initCustomContentUI(KPanel parent) {
		// A KProgressBar held in a KSlider field, so it is cast to KComponent for size and
		// position.
		progressBar = new KProgressBar((byte) 0, (byte) 0);
		progressBar.setRange(0, 100);
		progressBar.setExtent(1);
		progressBar.setValue(0);
		// The bar is one cell high and as wide as the dialog less BUTTONS_X_OFFSET on each side,
		// then centred horizontally in the dialog and vertically in mainAreaPanel.
		double dialogWidth = getDialogSize().width();
		((KComponent) progressBar).setSize(dialogWidth - BUTTONS_X_OFFSET * 2,
				GUIConstants.getCellHeight(1));
		((KComponent) progressBar).setLocation((dialogWidth - ((KComponent) progressBar).getWidth()) / 2,
				(((KComponent) mainAreaPanel).getHeight() - ((KComponent) progressBar)
						.getHeight()) / 2);

		((KComponent) parent).add(progressBar);
	}

	public void setSendingProgress(int workPerformed) {
		// For example, 42 sets the bar to 42 and the header text to "42 %".
		progressBar.setValue(workPerformed);
		String work = new StringBuffer().append(workPerformed).append(" %").toString();
		headerInfo.setText(work);
	}

	public void setTitle(String title) {
		headerTitle.setText(title);
	}

	protected void hideDialogSync() {
		super.hideDialogSync();
	}

	protected void showDialogSync(boolean showFog) {
		super.showDialogSync(showFog);
	}

	// Here are the dummy values.

	protected int getFooterHeight() {
		return 0;
	}

	/**
	 * No buttons, so the text and icon getters below are never needed and return null.
	 */
	protected int getButtonsCount() {
		return 0;
	}

	protected String getButtonText(int buttonNumber) {
		return null;
	}

	protected KMultipartImage getButtonIcon(int buttonNumber) {
		return null;
	}

}
