package com.zennotec.cp.app.gui.bubbles;

import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.bubbles.ui.KStepSwitchFeedbackUI;
import com.trolltech.qt.core.QRectF;

//////////////////////////////////////////////////////////

/**
 * Step switch that have feedback. Feedback is the text value that shows the
 * current position and the maximum.
 * 
 */

public class KStepSwitchFeedback extends KStepSwitchNoFeedback {
	private QRectF textBounds;

	public KStepSwitchFeedback(int minimum, int maximum, int step) {
		super(minimum, maximum, step);
	}

	/**
	 * 
	 * @return distance in pix from the right margin to the right border of the
	 *         text
	 */
	public int getTextRightInset() {
		// The cast assumes the UI comes from getComponentUI below, which always creates a
		// KStepSwitchFeedbackUI.
		return ((KStepSwitchFeedbackUI) uiComp).TEXT_INSET_RIGHT_STEP;
	}

	/**
	 * 
	 * @param textBounds
	 *            - where the text was drawn by this movable component.
	 */
	public void setTextBounds(QRectF textBounds) {
		this.textBounds = textBounds;
	}

	public QRectF getTextBounds() {
		return textBounds;
	}

	public String getText() {
		// Example: value 3 and maximum 10 give "3(10)".
		return "" + value + "(" + maximum + ")";
	}

	public KComponentUI getComponentUI() {
		// The UI is created lazily once and then reused, so the plus/minus icon setting is fixed
		// at first call.
		if (uiComp == null) {
			uiComp = new KStepSwitchFeedbackUI(isPlusMinusIcons());
		}
		return uiComp;
	}
}
