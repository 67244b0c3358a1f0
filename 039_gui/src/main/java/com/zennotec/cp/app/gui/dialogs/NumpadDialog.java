/*
 * Abstract base for a dialog that shows a numeric keypad under a text-input strip with a delete
 * button at its right edge. Subclasses supply the text field, how to clear it and what each
 * released key does. Key and delete-button actions all arrive through the four final
 * KActionListener callbacks. A short release of delete is passed on as ACTION_DELETE. A long press
 * on delete clears the input. Every other release forwards its action type to buttonReleased.
 */
package com.zennotec.cp.app.gui.dialogs;

import com.zennotec.cp.app.gui.additional.KDigitsControl;
import com.zennotec.cp.app.gui.additional.KNumpadControl;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionComponent;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KControlPanel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.gui.QLine;

public abstract class NumpadDialog extends CustomBaseDialog implements KActionListener {

	/**
	 * Fixed dialog sizes for the 9-inch and the larger layout; getDialogSize picks one through
	 * KUtils.is9Inch.
	 */
	static final QSizeF DIALOG_SIZE_9 = new QSizeF(191, 310);
	static final QSizeF DIALOG_SIZE_12 = new QSizeF(244, 407);

	static final int TEXT_INPUT_HEIGHT_9 = 48;
	static final int TEXT_INPUT_HEIGHT_12 = 62;

	static final int HGAP_9 = 12;
	static final int HGAP_12 = 15;

	protected KNumpadControl numpad;

	/**
	 * Text of the second footer button; setOkButtonText also updates button2 once it exists.
	 */
	protected String okText = "<OK>";

	protected KPushButton delete;

	public NumpadDialog(String className) {
		super(className);

		addKActionListener(this);

		initDialog();

		setOkEnabled(false);
	}

	@Override
	protected QSizeF getDialogSize() {
		return KUtils.is9Inch() ? DIALOG_SIZE_9 : DIALOG_SIZE_12;
	}

	@Override
	protected final void initHeaderTitleUI(KPanel headerPanel) {
		super.initHeaderTitleUI(headerPanel);
		headerTitle.setText("<TITLE>");
	}

	@Override
	protected int getHeaderTitleMaxWidth() {
		return (int) headerPanel.getWidth() - HEADER_XOFFSET - HEADER_XOFFSET;
	}

	@Override
	protected final void initCustomContentUI(KPanel mainAreaPanel) {
		// The numpad sits directly under the input strip at y = textInputHeight, so the main
		// area's height is the numpad height plus the strip height.
		int textInputHeight = is9Inch ? TEXT_INPUT_HEIGHT_9 : TEXT_INPUT_HEIGHT_12;

		// add numpad
		numpad = new KNumpadControl();
		numpad.setLocation(0, textInputHeight);
		numpad.addKActionListener(this);
		mainAreaPanel.add(numpad);

		// add the panel for the predictive text (+ delete button!)
		KControlPanel textFieldPanel = new KControlPanel("Text Field Panel with delete button", false);
		int panelWidth = (int)getWidth();
		textFieldPanel.setBounds(0, 0, panelWidth, textInputHeight);
		// The separator runs along the strip's last pixel row, textInputHeight - 1.
		textFieldPanel.setSeparator(new QLine(0, textInputHeight - 1, panelWidth, textInputHeight - 1));
		textFieldPanel.setBackground(KSkinManager.getLinearGradient("EditField", "Background", 0, 0, 0, textInputHeight));

		// add delete button
		KMultipartImage deleteShot = KSkinManager.getImage("06", "118");
		delete = new KPushButton(null);
		int hgap = is9Inch ? HGAP_9 : HGAP_12;
		// The delete button is the icon width plus one gap on each side, right-aligned; e.g.
		// 9-inch with a 30 px icon gives dw = 12 + 12 + 30 = 54 and x = panelWidth - 54.
		int dw = hgap + hgap + deleteShot.getWidth();
		delete.setBounds(panelWidth - dw, 0, dw, textInputHeight);
		delete.setIcon(deleteShot);
		delete.addKActionListener(this);

		initTextField(textFieldPanel);

		textFieldPanel.add(delete);

		mainAreaPanel.add(textFieldPanel);

		// A subclass text field that propagates mouse events makes the main area propagate them
		// too.
		if(textFieldPanel.isPropagateMouseEvents()){
			mainAreaPanel.setPropagateMouseEvents(true);
		}

		initAdditionalComponents(mainAreaPanel);

		mainAreaPanel.setHeight(numpad.getHeight() + textFieldPanel.getHeight());
	}

	protected abstract void initTextField(KPanel panel);

	protected void initAdditionalComponents(KPanel panel) {
	}

	@Override
	protected void inactivityTimerElapsed() {
	}

	protected void setOkEnabled(boolean enabled) {
		button2.setEnabled(enabled);
	}

	@Override
	public final void risingEdge(KAction action) {
		// Delete turns opaque when pressed; both release callbacks make it transparent again.
		if(delete != null && action.getSource() == delete){
			delete.setTransparent(false);
		}
	}

	@Override
	public final void longPress(KAction action) {
		Object source = action.getSource();
		// long press on delete (or a delete action) clears the whole input
		if((delete != null && source == delete) || action.getActionType() == KAction.ACTION_DELETE){
			resetTextField();
			setOkEnabled(false);
			numpad.setButtonsEnabled(true);
		}
	}

	protected abstract void buttonReleased(int actionType);

	protected abstract void resetTextField();

	@Override
	public final void releasedLong(KAction action) {
		// A long release of delete skips buttonReleased, so nothing beyond longPress's reset is
		// applied.
		if(action.getSource() == delete){
			delete.setTransparent(true);
			delete.setVisible(false); // need because there is the release after longpress...
		} else {
			buttonReleased(action.getActionType());
		}
	}

	@Override
	public final void releasedShort(KAction action) {
		// A short tap on delete reaches the subclass as ACTION_DELETE, the same type a numpad
		// delete key would report.
		if(action.getSource() == delete){
			delete.setTransparent(true);
			buttonReleased(KAction.ACTION_DELETE);
		} else {
			buttonReleased(action.getActionType());
		}
	}

	@Override
	protected final int getButtonsCount() {
		return 2;
	}

	@Override
	protected final String getButtonText(int index) {
		// Button 0 has no text, only the skin icon from getButtonIcon; any other index shows
		// okText.
		return index == 0 ? null : okText;
	}

	protected final KMultipartImage getButtonIcon(int index) {
		return index == 0 ? KSkinManager.getImage("11", "102") : null;
	}

	public final void setOkButtonText(String text) {
		okText = text;
		if(button2 != null){
			button2.setText(okText);
		}
	}

	public final void setHeaderTitle(String text){
		// Titles are shown upper-cased; null is passed through unchanged.
		headerTitle.setText(text != null ? text.toUpperCase() : text);
	}

	/**
	 * The argument is ignored; the current header text is returned.
	 */
	public final String getHeaderTitle(String text){
		return headerTitle.getText();
	}
	
}
