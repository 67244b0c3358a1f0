/*
 * Peak display that adds a threshold and a scale end to the base value; setters repaint after each
 * change, and the UI is looked up under PeakDisplayUIR1.
 */
package com.zennotec.cp.app.gui.basic;

import com.zalnoren.mgui.gfx.Insets;

public class KPeakDisplayR1 extends KPeakDisplay {

	/** Represents the selected threshold */
	protected int threshold;

	/** End point of the scale */
	protected int endOfScale;

	KPeakDisplayR1(int initialValue) {
		// Defaults to threshold 7 and end of scale 13.
		this(initialValue, 7, 13);
	}

	KPeakDisplayR1(int initialValue, int threshold, int endOfScale) {
		super(initialValue, 18);
		this.threshold = threshold;
		this.endOfScale = endOfScale;
		insets = Insets.getInsets(3, 25, 3, 24);

		setSize(390, 49);
	}

	public int getThresholdValue() {
		return threshold;
	}

	public int getEndOfScale() {
		return endOfScale;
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
        return uiKey = "PeakDisplayUIR1"; 
    }

	/**
	 * Reports zero insets whatever the insets field holds.
	 */
	public Insets getInsets() {
		return Insets.getInsets(0, 0, 0, 0);
	}
}
