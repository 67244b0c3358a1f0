/*
 * Peak display adding a threshold to the base value; both setters repaint so changes show, and the
 * UI is looked up under PeakDisplayUIR2.
 */
package com.zennotec.cp.app.gui.basic;

import com.zalnoren.mgui.gfx.Insets;

public class KPeakDisplayR2 extends KPeakDisplay {

	/** Represents the selected threshold */
	protected int threshold;

	KPeakDisplayR2(int initialValue) {
		// Defaults the threshold to 13.
		this(initialValue, 13);
	}

	KPeakDisplayR2(int initialValue, int threshold) {
		super(initialValue, 18);

		this.threshold = threshold;
		insets = Insets.getInsets(3, 25, 3, 24);

		setSize(390, 49);

	}

	public int getThresholdValue() {
		return threshold;
	}


	public void setValue(int paramValue) {
		super.setValue(paramValue);
		repaint();
	}

	public void setThreshold(int i) {
		this.threshold = i;
		repaint();
	}

	public String getUIKey() {
        return uiKey = "PeakDisplayUIR2"; 
    }

	/**
	 * Reports zero insets whatever the insets field holds.
	 */
	public Insets getInsets() {
		return Insets.getInsets(0, 0, 0, 0);
	}
}
