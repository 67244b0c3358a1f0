package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.basic.ui.KProgressBarUI;

/**
 * A component that visually displays the progress of some task. This class is
 * a slider without indicator. Note that the component will not
 * play feedback. See playTickAt().
 */
public class KProgressBar extends KSlider {

	/** Indicates a determinate progress bar. */
	public static final byte TYPE_DETERMINATE = 0;

	/** Indicates a indeterminate progress bar. */
	public static final byte TYPE_INDETERMINATE = 1;

	/** Indicates a normal style progress bar.(high, normal) */
	public static final byte STYLE_NORMAL = 0;

	/** Indicates a flatten style progress bar.(normal, low ) */
	public static final byte STYLE_FLATTEN = 1;

	/**
	 * The type of this progress bar. 0 indicates determinate, and 1 indicates
	 * indeterminate.
	 */
	protected int type = TYPE_DETERMINATE;

	/**
	 * Flatten is the default style and also the default used by the one-argument constructor.
	 */
	protected int style = STYLE_FLATTEN;

	/**
	 * Constructs a progress bar. Progress bar is flattend by default.
	 * 
	 * @param type
	 *            the progress bar type
	 */
	public KProgressBar(byte type) {
		// Delegates with the flatten style; an invalid type still throws in the two-argument
		// constructor.
		this(type, STYLE_FLATTEN);
	}

	/**
	 * Constructs a progress bar.
	 * 
	 * @param type
	 *            the progress bar type
	 * @param style
	 *            the progress bar style
	 */
	public KProgressBar(byte type, byte style) {
		super();
		// Only the two declared type values are accepted; any other byte throws before any field
		// is set.
		if (!(type == TYPE_DETERMINATE || type == TYPE_INDETERMINATE))
			throw new IllegalArgumentException("Illegal progress bar type");
		this.type = type;

		// The style is checked after the type is stored, so a bad style throws with type already
		// set.
		if (!(style == STYLE_FLATTEN || style == STYLE_NORMAL))
			throw new IllegalArgumentException("Illegal progress bar style");
		this.style = style;
	}

	/**
	 * Gets the style of the progress bar.
	 * 
	 * @return the progress bar style.
	 */
	public int getStyle() {
		return style;
	}

	/**
	 * Gets the type of this progress bar.
	 * 
	 * @return the type of this progress bar.
	 */
	public int getType() {
		return type;
	}

	/**
	 * Gets region and play feedback mode. For progress bar way, it always
	 * returns false since nothing changed.
	 * 
	 * @return false since no feedback should be played.
	 */
	public boolean playTickAt(int x, int y) {
		// Returning false means no feedback is ever played, whatever the position.
		return false;
	}

	/**
	 * @see KComponent#getComponentUI()
	 */
	public KComponentUI getComponentUI() {
		// The UI object is created once and shared through the slider's field, so the superclass
		// must not have filled it first with its own UI.
		if (kSliderUI == null) {
			kSliderUI = new KProgressBarUI();
		}
		return kSliderUI;
	}

}
