package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.control.ui.KSequenceButtonUI;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QTimer;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QPixmap;

/**
 * The state button of a sequence control frame with animated icons. Its states are 0 inactive,
 * 1 running, 2 paused and 3 saved. While running, the frames of the <i>running</i> image are
 * shown in turn, {@link #ANIM_INTERVAL} milliseconds each; while paused, the <i>paused</i> image
 * is shown. An icon set for a state replaces the default image of that state.
 */
public class KSequenceButton extends KMultiStateButton {
	/** The time interval (in milliseconds) of each animation frame. The interval is read from the
	 * system property <code>bje.cp.cf.seq.interval</code> which defaults to 100 milliseconds. */
	public static final int ANIM_INTERVAL = Integer.getInteger("bje.cp.cf.seq.interval", 100); //$NON-NLS-1$

	/**
	 * These state numbers follow the class comment. States 0 and 3 need no handling of their own
	 * here.
	 */
	private static final int STATE_RUNNING = 1;
	private static final int STATE_PAUSED = 2;

	/**
	 * One UI instance is shared by every sequence button.
	 */
	private static final KSequenceButtonUI UI = new KSequenceButtonUI();

	private final KMultipartImage imageRunning;
	private final QPixmap imagePaused;
	private QTimer animation;
	private int animationFrame;

	public KSequenceButton() {
		// Four states, 0 to 3, all with the same base icon. The running and paused images are only
		// handed out through getSequenceRunningIcon and getSequencePausedIcon.
		super(4);
		setFlag(QGraphicsItem.GraphicsItemFlag.ItemUsesExtendedStyleOption, true);

		imageRunning = KSkinManager.getImage("03", KImages.CF_SEQ_ANIM);
		imagePaused = KSkinManager.getImage("03", KImages.CF_SEQ_STATE).getFrame(0);
		KMultipartImage image = KSkinManager.getImage("03", KImages.CF_SEQ);
		setIcon(0, image);
		setIcon(STATE_RUNNING, image);
		setIcon(STATE_PAUSED, image);
		setIcon(3, image);
	}

	public KComponentUI getComponentUI() {
		return UI;
	}

	/**
	 * Shows the state; the running state starts the animation, every other state stops it.
	 */
	public void setState(int state) {
		super.setState(state);
		if (getState() == STATE_RUNNING) {
			startAnimation();
		} else {
			stopAnimation();
		}
	}

	private void startAnimation() {
		// The timer is made on the first run and then reused. Only release disposes of it.
		if (animation == null) {
			animation = new QTimer();
			animation.setInterval(ANIM_INTERVAL);
			animation.timeout.connect(this, "nextFrame()"); //$NON-NLS-1$
		}
		// Setting running again while the timer runs keeps the current frame and does not restart
		// at 0.
		if (!animation.isActive()) {
			animationFrame = 0;
			animation.start();
			repaint();
		}
	}

	private void stopAnimation() {
		if (animation != null && animation.isActive()) {
			animation.stop();
			repaint();
		}
	}

	void nextFrame() {
		// A timeout that was already queued may still arrive after release, so it is ignored here.
		if (isDisposed()) {
			return;
		}
		// This wraps around, e.g. with 8 frames, frame 7 is followed by 0. frameCount must be
		// above zero.
		animationFrame = (animationFrame + 1) % imageRunning.frameCount();
		// Each frame repaints only the icon area.
		repaint(getIconBoundingRect());
	}

	/**
	 * @return the animation frame to show while the sequence runs, null otherwise.
	 */
	public QPixmap getSequenceRunningIcon() {
		// The timer is checked too, so no frame is given before the first start or after release.
		if (getState() != STATE_RUNNING || animation == null || !animation.isActive()) {
			return null;
		}
		return imageRunning.getFrame(animationFrame);
	}

	/**
	 * @return the paused image while the sequence is paused, null otherwise.
	 */
	public QPixmap getSequencePausedIcon() {
		return getState() == STATE_PAUSED ? imagePaused : null;
	}

	/**
	 * Stops and disposes the timer before the base release, so no timeout reaches a released
	 * button.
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
