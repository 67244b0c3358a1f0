package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.control.ui.KLightButtonUI;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QTimeLine;
import com.trolltech.qt.gui.QPixmap;

/**
 * A button showing a light bulb whose glow follows a brightness value in percent (0..100).
 * <p>
 * By default the bulb and glow images of the control frame skin are used: the bulb shows its
 * <i>Light On</i> image while the value is above 0 and its <i>Light Off</i> image otherwise, and
 * the glow is painted over it with an opacity of value/100 (see {@link KLightButtonUI}). Value
 * changes are animated over {@link #LIGHT_ANIMATION_DURATION} milliseconds.
 * <p>
 * A button that {@link #canBeActivated() can be activated} shows the glow only while it is
 * activated, and paints the on/off images itself (used by the RGB light icon).
 * <p>
 * As a {@link KMultiStateButton} it also takes icons per state; once state icons are set, the
 * value selects the off or on state instead of the default bulb images.
 */
public class KLightButton extends KMultiStateButton {

	/**
	 * Duration of the glow animation in milliseconds, read once from a system property.
	 */
	public static final int LIGHT_ANIMATION_DURATION = Integer.getInteger("bje.cp.cf.light.duration", 500);

	/**
	 * One UI instance is shared by every light button.
	 */
	private static final KLightButtonUI UI = new KLightButtonUI();

	private double value;

	private boolean canBeActivated;

	private boolean activated;

	private boolean enableColor;

	private QPixmap imageGlow;

	private QPixmap imageLightOn;

	private QPixmap imageLightOff;

	/**
	 * True once an icon was set for a state; the value then selects the state.
	 */
	private boolean stateIcons;

	private QTimeLine valueAnimation;

	private QRectF glowBoundingRect;

	/**
	 * Creates a light button with the default bulb and glow images, value 0.
	 */
	public KLightButton() {
		super(3);
		KMultipartImage light = KSkinManager.getImage("03", KImages.CF_LIGHT);
		// Frame 0 is the lit bulb, the last frame the unlit one.
		imageLightOn = light.getFrame(0);
		imageLightOff = light.getFrame(light.frameCount() - 1);
		imageGlow = KSkinManager.getImage("03", KImages.CF_GLOW).getFrame(0);
		setIcon(imageLightOff);
	}

	public KComponentUI getComponentUI() {
		return UI;
	}

	/**
	 * Set the icon to be displayed for the given state; from then on the value selects the off or
	 * on state instead of the default bulb images.
	 */
	public void setIcon(int state, KMultipartImage icon) {
		// Never reset: one state icon switches the button to state mode for good.
		stateIcons = true;
		super.setIcon(state, icon);
	}

	/**
	 * @return the brightness in percent, 0..100; during an animation the value shown.
	 */
	public double getValue() {
		return value;
	}

	/**
	 * Sets the brightness. Values are kept within 0..100; the glow moves to the new value over
	 * {@link #LIGHT_ANIMATION_DURATION} milliseconds when the button is shown, at once otherwise.
	 *
	 * @param newValue the brightness in percent
	 */
	public void setValue(double newValue) {
		if (newValue < 0) {
			newValue = 0;
		} else if (newValue > 100) {
			newValue = 100;
		}
		// The bulb switches at once; only the glow is animated.
		updateIcon(newValue);

		if (valueAnimation != null) {
			// A running animation stops where it is, so the next one starts from the value shown.
			valueAnimation.stop();
		}
		// This also returns when the new value equals a value shown mid-animation; the glow then
		// stays there.
		if (value == newValue) {
			return;
		}
		// Off the Qt main thread, while hidden, or with no duration, the value jumps without a
		// timeline.
		if (!KUtils.isQTMainThread() || !isVisible() || LIGHT_ANIMATION_DURATION <= 0) {
			value = newValue;
			repaint();
			return;
		}
		if (valueAnimation == null) {
			valueAnimation = new QTimeLine(LIGHT_ANIMATION_DURATION);
			valueAnimation.setCurveShape(QTimeLine.CurveShape.LinearCurve);
			valueAnimation.frameChanged.connect(this, "animateValue(int)");
		}
		// Frames are whole percents. From 37.6 to 80 the timeline runs frames 38 to 80 linearly,
		// so the value becomes whole during the animation.
		valueAnimation.setFrameRange((int) Math.round(value), (int) Math.round(newValue));
		valueAnimation.setDuration(LIGHT_ANIMATION_DURATION);
		valueAnimation.start();
	}

	/**
	 * Shows the glow at the given value; called by the value animation for each frame.
	 */
	void animateValue(int frame) {
		// A frame signal that arrives after disposal is ignored.
		if (isDisposed()) {
			return;
		}
		// Repaints only when the whole-percent frame changes.
		if (value != frame) {
			value = frame;
			repaint();
		}
	}

	/**
	 * Switches the bulb image (or the off/on state) for the given value.
	 */
	private void updateIcon(double newValue) {
		if (stateIcons) {
			setState(newValue > 0 ? STATE_ON : STATE_OFF);
		} else if (!canBeActivated) {
			setIcon(newValue > 0 ? imageLightOn : imageLightOff);
		}
	}

	/**
	 * @return true if the glow follows the activated state rather than the value.
	 */
	public boolean canBeActivated() {
		return canBeActivated;
	}

	public void setCanBeActivated(boolean canBeActivated) {
		this.canBeActivated = canBeActivated;
		repaint();
	}

	public boolean isActivated() {
		return activated;
	}

	public void setActivated(boolean activated) {
		if (this.activated == activated) {
			return;
		}
		this.activated = activated;
		repaint();
	}

	/**
	 * @return true if the light colour of the icon animation is painted over the bulb.
	 */
	public boolean isEnableColor() {
		return enableColor;
	}

	public void setEnableColor(boolean enableColor) {
		this.enableColor = enableColor;
		repaint();
	}

	public QPixmap getImageGlow() {
		return imageGlow;
	}

	public void setImageGlow(QPixmap imageGlow) {
		this.imageGlow = imageGlow;
		glowBoundingRect = null;
		repaint();
	}

	public QPixmap getImageLightOn() {
		return imageLightOn;
	}

	public void setImageLightOn(QPixmap imageLightOn) {
		this.imageLightOn = imageLightOn;
		repaint();
	}

	public QPixmap getImageLightOff() {
		return imageLightOff;
	}

	public void setImageLightOff(QPixmap imageLightOff) {
		this.imageLightOff = imageLightOff;
		repaint();
	}

	/**
	 * The glow is centred on the icon, or on the button when it has no icon.
	 *
	 * @return the area the glow image is painted in, in item coordinates.
	 */
	public QRectF getGlowBoundingRect() {
		QPixmap glow = imageGlow;
		// Without a glow image the rect has zero size, at the centre.
		double glowWidth = glow != null ? glow.width() : 0;
		double glowHeight = glow != null ? glow.height() : 0;
		QRectF iconRect = getIconBoundingRect();
		double centerX;
		double centerY;
		if (iconRect != null) {
			centerX = iconRect.x() + iconRect.width() / 2;
			centerY = iconRect.y() + iconRect.height() / 2;
		} else {
			centerX = getWidth() / 2;
			centerY = getHeight() / 2;
		}
		// Rounded to whole pixels: a centre of 40 and a glow width of 101 give round(-10.5) = -10.
		double x = Math.round(centerX - glowWidth / 2);
		double y = Math.round(centerY - glowHeight / 2);
		// The same QRectF is returned and changed on each call, so a caller that keeps it sees
		// later values.
		if (glowBoundingRect == null) {
			glowBoundingRect = new QRectF(x, y, glowWidth, glowHeight);
		} else {
			glowBoundingRect.setRect(x, y, glowWidth, glowHeight);
		}
		return glowBoundingRect;
	}

	protected void release() {
		// Stopped and disposed before the base release, so no frame signal reaches a released
		// button.
		if (valueAnimation != null) {
			valueAnimation.stop();
			valueAnimation.dispose();
			valueAnimation = null;
		}
		imageGlow = null;
		imageLightOn = null;
		imageLightOff = null;
		glowBoundingRect = null;
		super.release();
	}
}
