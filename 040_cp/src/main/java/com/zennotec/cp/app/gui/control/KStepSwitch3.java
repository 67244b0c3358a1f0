package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.basic.KLabel;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Rectangle;

/**
 * Step Switch Control Frame.
 */
public class KStepSwitch3 extends KStepSwitch2 {

	/**
	 * KLabel displaying the left text.
	 */
	private KLabel labLeft;

	/**
	 * KLabel displaying the right text.
	 */
	private KLabel labRight;

	/** Constructor.
	 * @param numCols the number of columns in which the card is divided
	 * @param parts the number of parts of the slider
	 */
	public KStepSwitch3(int numCols, int parts) {
		// The buttons are not created by the superclass so the labels exist before the touch area
		// is built.
		super(numCols, parts, false);
		
		createTouchButtons();
		// add labLeft and labright to touch area
		addTouchAreaComps(
				new PComponent[]{toggle, minus, labLeft, stepSwitch, stepSwitch, stepSwitch, stepSwitch, labRight, plus});
	}

	/**
	 * Create the step switch in the slider area and the labels.
	 */
	protected void createTouchButtons() {
		super.createTouchButtons();

		// The font size value must be numeric or construction throws; for example a size of 16
		// gives a top inset of 15, pushing smaller fonts lower.
		int fontSize = Integer.valueOf(LookAndFeel.getLFString("Slider", "Slider Label")).intValue();
		Insets insets = Insets.getInsets(31-fontSize, 0, 0, 0);
		labLeft = new KLabel("", insets, 0);
		labRight = new KLabel("", insets, 0);

		Color sliderLabelColor = LookAndFeel.getLFColor
				("Slider", "Slider Label Color");
		labLeft.setForeground(sliderLabelColor);
		labRight.setForeground(sliderLabelColor);
	}

	/**
	 * Set the position of the button for increasing the value.
	 * If the position changes, the left and right labels exchange their bounds.
	 * @param normal if false the layout is right to left
	 */
	public void setRaisePosition(boolean normal) {
		// Bounds are swapped only when the direction actually changes, so repeated calls do not
		// swap them back.
		if (isIncreaseRight != normal) {
			// text label change
			Rectangle leftOld = labLeft.getBounds();
			Rectangle rightOld = labRight.getBounds();
			labLeft.setBounds(rightOld.x, rightOld.y, rightOld.width, rightOld.height);
			labRight.setBounds(leftOld.x, leftOld.y, leftOld.width, leftOld.height);
		}
		super.setRaisePosition(normal);
	}
	/**
	 * get Type
	 */
	public int getType() {
		return 9;
	}

	/**
	 * set left value text
	 * @param text text
	 */
	public void setLeftText(String text) {
		labLeft.setText(text);
	}

	/**
	 * get left value text
	 * @return String text
	 */
	public String getLeftText() {
		return labLeft.getText();
	}

	/**
	 * set right value text
	 * @param text text
	 */
	public void setRightText(String text) {
		labRight.setText(text);
	}

	/**
	 * get right value text
	 * @return String text
	 */
	public String getRightText() {
		return labRight.getText();
	}

	/**
	 * Deletes all references.
	 *
	 * @see KStepSwitch2#dispose()
	 */
	public void dispose() {
		super.dispose();
		labLeft = null;
		labRight = null;
	}
}
