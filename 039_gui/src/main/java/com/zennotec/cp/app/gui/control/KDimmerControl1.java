package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.skin.KSkinManager;

public class KDimmerControl1 extends KPlusMinusControl {
	public KDimmerControl1(int numCols, boolean iconAnimation) {
		this(numCols, iconAnimation, true);
	}

	protected KDimmerControl1(int numCols, boolean iconAnimation, boolean addComps) {
		super(numCols, iconAnimation, KSkinManager.getColor("ControlFrame", "Function Line Light"), addComps);
	}

	protected KPushButton createMainButton() {
		// Without icon animation the main button is a three-state button instead of a light
		// button.
		return iconAnimation ? new KLightButton() : new KMultiStateButton(3);
	}

	public int getType() {
		return TYPE_DIMMER_1;
	}

	/**
	 * Shows {@code value} on the main button: a light button gets it as a
	 * percentage of the value range, otherwise the state is set without animation.
	 */
	public void setMainButtonValue(double value) {
		if (button instanceof KLightButton) {
			KLightButton lightButton = (KLightButton) button;
			// Scales value into 0–100. For example, min 0, max 255 and value 51 give 20. maxValue
			// must differ from minValue.
			value = (value - minValue) * 100 / (maxValue - minValue);
			lightButton.setValue(value);
		} else {
			setStateNoAnimation(value);
		}
	}
}
