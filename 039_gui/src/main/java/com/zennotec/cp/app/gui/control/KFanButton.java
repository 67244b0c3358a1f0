package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QTimeLine;
import com.trolltech.qt.gui.QGraphicsItem;

/**
 * The button that represents a fan with a rotation animation. The rotation speed follows the fan
 * step: each pass of the animation lasts {@link #ANIMATION_DURATION} milliseconds and plays
 * {@link #ANIMATION_FRAMES_PER_STEP} frames per step, so a higher step turns faster. At step 0 the
 * fan stands still on the last frame of the image.
 */
public class KFanButton extends KMultiStateButton {
	/** The time (in milliseconds) of one pass of the fan animation. The time is read from the system
	 * property <code>bje.cp.cf.fan.duration</code> which defaults to 1 second. */
	public static final int ANIMATION_DURATION = Integer.getInteger("bje.cp.cf.fan.duration", 1000); //$NON-NLS-1$
	/** The number of animation frames played per pass and fan step. The number is read from the
	 * system property <code>bje.cp.cf.fan.frames</code> which defaults to 4. */
	public static final int ANIMATION_FRAMES_PER_STEP = Integer.getInteger("bje.cp.cf.fan.frames", 4); //$NON-NLS-1$

	private final KMultipartImage imageAnim;
	private final int animationFrames;
	private QTimeLine animation;
	private int animationFrame;
	private int step;

	/**
	 * The button has two states, off and on; the animation sets the icon of the shown frame.
	 */
	public KFanButton() {
		super(2);
		setFlag(QGraphicsItem.GraphicsItemFlag.ItemUsesExtendedStyleOption, true);

		imageAnim = KSkinManager.getImage("03", "080"); //$NON-NLS-1$ //$NON-NLS-2$
		animationFrames = imageAnim.frameCount();
		// Both states show the last frame. An image without frames fails here, and the modulo in
		// iconAnimationChanged divides by zero.
		KMultipartImage still = new KMultipartImage(imageAnim.getFrame(animationFrames - 1));
		setIcon(STATE_OFF, still);
		setIcon(STATE_ON, still);
	}

	/**
	 * @return the fan step shown, 0 when the fan is off.
	 */
	public int getStep() {
		return step;
	}

	/**
	 * Sets the fan step; 0 or less stops the fan, a higher step turns it faster.
	 * @param step the fan step
	 */
	public void setStep(int step) {
		if (step < 0) {
			step = 0;
		}
		// A repeated step is ignored while the fan turns, and always at 0. The same positive step
		// restarts a stopped animation.
		if (this.step == step && (step == 0 || isAnimationActive())) {
			return;
		}
		this.step = step;
		setState(step > 0 ? STATE_ON : STATE_OFF);
		if (step == 0) {
			stopAnimation();
		} else {
			startAnimation();
		}
	}

	private void startAnimation() {
		if (animation == null) {
			animation = new QTimeLine(ANIMATION_DURATION);
			animation.frameChanged.connect(this, "iconAnimationChanged(int)"); //$NON-NLS-1$
			animation.setCurveShape(QTimeLine.CurveShape.LinearCurve);
			// endless rotation
			animation.setLoopCount(0);
		} else {
			animation.stop();
		}
		// The range starts at the frame shown, so the fan turns on from where it stands.
		animation.setFrameRange(animationFrame, animationFrame + step * ANIMATION_FRAMES_PER_STEP);
		animation.start();
	}

	private void stopAnimation() {
		if (animation != null) {
			animation.stop();
		}
		// The next start begins from this last frame.
		animationFrame = animationFrames - 1;
		setIcon(imageAnim.getFrame(animationFrame));
	}

	public boolean isAnimationActive() {
		return animation != null && animation.state() == QTimeLine.State.Running;
	}

	void iconAnimationChanged(int value) {
		// Frame values beyond the strip wrap around.
		animationFrame = value % animationFrames;
		setIcon(imageAnim.getFrame(animationFrame));
	}

	/**
	 * Stops and disposes the timeline before the base release, so no frame signal reaches a
	 * released button.
	 */
	protected void release() {
		if (animation != null) {
			animation.stop();
			animation.dispose();
			animation = null;
		}
		super.release();
	}
}
