package com.zennotec.cp.app.gui.bubbles;

import com.zennotec.cp.app.gui.basic.KIconAnimation;
import com.zennotec.cp.app.gui.control.KLightButton;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QPixmap;

/**
 * A switch for simulating a dimmer with percentage values. It can be
 * initialised with custom a minimum and maximum values (0% still is 0%). The
 * switch does still display percentage values.<br>
 * 
 * Without custom icons, the default icon shows either the `Light On` or the
 * `Light Off` image, see {@link #setDefaultIconLightOn(boolean)}.
 */
public class KDimmerSwitch extends KStepSwitchControl {

	/** min real-world value */
	private double minValue;
	/** max real-world value */
	private double maxValue;
	/**
	 * Value shown before the latest setValueInternal call, used as the start frame when animating
	 * the default icon from the old level to the new one.
	 */
	private int prevValue;
	private boolean isDefaultIconLightOn;

	public KDimmerSwitch(double minimum, double maximum, int step) {
		this(minimum, maximum, step, true);
	}

	/**
	 * Create a new dimmer switch with a specific real value range (ie, 0 - 255).
	 * All displayed values represent percentages though. The real values are
	 * only needed to convert the values passed to {@link #setValue(double)}
	 * into percentages expected by this input.
	 * 
	 * @param minimum real value min
	 * @param maximum real value max
	 * @param step value step size in percentages (ie, when stepping the buttons)
	 */
	public KDimmerSwitch(double minimum, double maximum, int step,
			boolean hasFeedback) {
		// The control itself always works in percent 0..100. Min and max are kept only to convert
		// real values in setValue(double).
		super(0, 100, step, hasFeedback, true, null);
		minValue = minimum;
		maxValue = maximum;
		setIconAnimationInterval(KLightButton.LIGHT_ANIMATION_DURATION);
	}

	@Override
	public boolean canUpdateValue(int valueDirection) {
		return true;
	}

	@Override
	protected KIconAnimation createIconAnimation(KMultipartImage anim) {
		return new KIconAnimation(uiComp.IMAGE_LIGHT_ON, uiComp.IMAGE_GLOW,
				0, 100) {
			@Override
			public QRectF getIconBounds() {
				int border = uiComp.BORDER_SIZE;
				return thumbBounds.adjusted(border, border, 0, border);
			}

			@Override
			public boolean isEnabled() {
				// The built-in light animation runs only while no custom icons are set. With
				// custom icons the switch just repaints.
				return icons == null;
			}
		};
	}

	@Override
	protected void startIconAnimation(boolean dragAnimation) {
		if (icons != null) {
			repaint();
			return;
		}

		// Drag updates never start the frame animation here; only discrete value changes animate
		// from prevValue to the new value.
		if (!dragAnimation) {
			iconAnimation.setFrameRange(prevValue, getScaledValue(getValue()));
			// A running animation is not restarted; only its frame range moves, so quick
			// successive changes keep one animation going.
			if (!iconAnimation.isActive()) {
				iconAnimation.start(iconAnimationDuration);
			}
		}
	}

	private int getScaledValue(int value) {
		return value;
	}

	@Override
	public QPixmap getIcon() {
		if (icons == null) {
			return isDefaultIconLightOn ? uiComp.IMAGE_LIGHT_ON
					: uiComp.IMAGE_LIGHT_OFF;
		} else {
			KMultipartImage ii = icons[getIconState()];
			return ii == null ? null : ii.getFrame(0);
		}
	}

	@Override
	protected boolean setValueInternal(int value, boolean animateButton,
			boolean fireEvent) {
		// Capture the old value before the superclass stores the new one; afterwards getValue()
		// already returns the new value.
		prevValue = getScaledValue(getValue());
		return super.setValueInternal(value, animateButton, fireEvent);
	}

	public void setValue(double realValue) {
		// convert value into percentages..
		int value = (int) ((realValue - minValue) * 100d / (maxValue - minValue));
		super.setValue(value);
	}

	@Override
	public int getTextRightInset() {
		return uiComp.TEXT_INSET_RIGHT_PERCENTS;
	}

	@Override
	public String getText() {
		// if a spec text has been set, use it. Else use the value as text but
		// with appended unit
		if (text != null)
			return text;
		else
			return getValue()
					+ (getUnit() == null ? "%" : getUnit());
	}

	public boolean isDefaultIconLightOn() {
		return isDefaultIconLightOn;
	}

	public void setDefaultIconLightOn(boolean isDefaultIconLightOn) {
		// Repaint only on a real change to avoid redundant redraws.
		if (this.isDefaultIconLightOn != isDefaultIconLightOn) {
			this.isDefaultIconLightOn = isDefaultIconLightOn;
			repaint();
		}
	}
}
