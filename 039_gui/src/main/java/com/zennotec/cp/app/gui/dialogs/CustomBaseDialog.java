/*
 * Base for dialogs with their own content: never a common or clock dialog, and placed at z 20.
 */
package com.zennotec.cp.app.gui.dialogs;

public abstract class CustomBaseDialog extends BaseDialog {

	protected CustomBaseDialog(String title) {
		super(title);
		setZValue(20.0);
	}

	@Override
	protected boolean isCommonDialog() {
		return false;
	}

	@Override
	protected boolean isClock() {
		return false;
	}
}
