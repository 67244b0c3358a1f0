package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QTimeLine;
import com.trolltech.qt.gui.QGraphicsItem;

/**
 * The button that represents the sun blind with animation.
 *
 */
public class KBlindButton extends KMultiStateButton {
	/** The time interval of each animation frame.  The interval is read from the system property
	 * <code>bje.cp.cf.blind.interval</code> which defaults to 500 milliseconds. */
	public static final int ANIMATION_INTERVAL = Integer.getInteger("bje.cp.cf.blind.interval", 500); //$NON-NLS-1$
	/** The time (in milliseconds) between the opening and closing of the sun blinds.  The interval is
	 * read from the system property <code>bje.cp.cf.blind.duration</code> which defaults to 1 minute. */
	public static final int ANIMATION_DURATION = Integer.getInteger("bje.cp.cf.blind.duration", 60000); //$NON-NLS-1$

	/**
	 * Frame index shown when the blinds are fully open; the closed index is derived from the strip
	 * length.
	 */
	private static final int INDEX_OPEN = 0;
	private KMultipartImage imageAnim;
	private int animationFrames, indexClosed;
	private KMultipartImage imageDown, imageUp;
	private QTimeLine animation;
	private int animationFrame, animationDuration;
	private QTimeLine.Direction direction;
	
	/**
	 * The last two frames of the strip are not animation frames: the final one is the moving-down
	 * icon, the one before it the moving-up icon. Both are created once and cached.
	 */
	private KMultipartImage getImageWithDirection(boolean down) {
		if(down) {
			if(imageDown == null) imageDown = new KMultipartImage(imageAnim.getFrame(
					imageAnim.frameCount()-1));
			return imageDown;
		}
		if(imageUp == null) imageUp = new KMultipartImage(imageAnim.getFrame(imageAnim.frameCount()-2));
		return imageUp;
	}

	/**
	 * The button has a single state; its look comes entirely from the icon set by the animation
	 * code.
	 */
	public KBlindButton(KMultipartImage imageAnimation) {
		super(1); // 1 state
		setFlag(QGraphicsItem.GraphicsItemFlag.ItemUsesExtendedStyleOption, true);
		
		setAnimationImage(imageAnimation);
		
		setIcon(INDEX_OPEN, new KMultipartImage(imageAnim.getFrame(0)));
		animationDuration = ANIMATION_DURATION;
	}
	
	private void setAnimationImage(KMultipartImage image) {
		// A null strip falls back to the skin's default blind image.
		if(image == null) image = KSkinManager.getImage("03", "021"); //$NON-NLS-1$ //$NON-NLS-2$
		imageAnim = image;
		// The two direction icons at the end are excluded, so a 12-frame strip gives 10 animation
		// frames, with closed at index 9.
		animationFrames = imageAnim.frameCount()-2;
		indexClosed = animationFrames-1;
	}
	
	/**
	 * Creates the timeline on first use only; later calls just stop the running one so it can be
	 * restarted.
	 */
	private void createAnimation() {
		if(animation == null) {
			// One full pass plays every frame once, e.g. 10 frames at 500 ms give 5000 ms.
			int total = ANIMATION_INTERVAL*animationFrames;
			
			animation = new QTimeLine(total);
			animation.frameChanged.connect(this, "iconAnimationChanged(int)"); //$NON-NLS-1$
			animation.finished.connect(this, "iconAnimationFinished()"); //$NON-NLS-1$
			animation.setCurveShape(QTimeLine.CurveShape.LinearCurve);
			
			// A duration of zero or less loops forever. Otherwise the pass repeats until the
			// duration is covered, e.g. 60000 ms over 5000 ms passes gives 12 loops.
			if(animationDuration <= 0) animation.setLoopCount(0);
			else if(animationDuration < animation.duration()) animation.setLoopCount(1);
			else animation.setLoopCount((int)Math.ceil(((double)animationDuration)/animation.duration()));
			
			animation.setFrameRange(0, animationFrames);
		} else {
			animation.stop();
		}
	}
	
	/**
	 * When the timeline ends, the blind is still considered moving, so the direction icon replaces
	 * the frame image.
	 */
	void iconAnimationFinished() {
		direction = animation.direction();

		setIcon(getImageWithDirection(direction == QTimeLine.Direction.Forward));
	}
	
	/**
	 * Start the animation.  If the animation is already running at the moment, it is stopped and then
	 * restarted (synchronized state is reflected correctly).
	 * @param direction direction; true for closing (downward), false for opening (upward)
	 */
	public void startAnimation(boolean direction) {
		createAnimation();
		
		animation.setDirection(direction ? QTimeLine.Direction.Forward : QTimeLine.Direction.Backward);
		// The range starts at the last stopped frame, so frame values can exceed animationFrames.
		// iconAnimationChanged wraps them back.
		animation.setFrameRange(animationFrame, animationFrame+animationFrames);
		animation.start();
	}
	
	/**
	 * Stop the animation with the specified value.
	 * @param value the desired value of the control
	 * @param dir the direction of the blinds (open or close) in the case the value is not extreme;
	 * 0 for none, a positive value for closing (downward) and a negative value for opening (upward)
	 * @param updateIfStopped whether the icon is updated even if no animation is running and no
	 * direction is set
	 */
	public void stopAnimation(int value, int dir, boolean updateIfStopped) {
		// The exact value is reduced to open, closed or one fixed middle frame.
		value = getPositionIndex(value);
		if(animation != null && animation.state() == QTimeLine.State.Running) {
			animation.stop();
			animationFrame = value;
			
			// Reaching an end position, or having no direction, clears the direction so the plain
			// frame is drawn.
			direction = (dir == 0 || value == indexClosed || value == INDEX_OPEN) ? null : animation.direction();
		} else {
			if(updateIfStopped || direction != null) {
				if(dir > 0) direction = QTimeLine.Direction.Forward;
				else if(dir < 0) direction = QTimeLine.Direction.Backward;
				else if(!isEnabled() || value == indexClosed || value == INDEX_OPEN)
					direction = null;
			} else {
				// Not animating, no pending direction and no forced update leaves the icon
				// untouched.
				return; // nothing to do
			}
		}
		// update UI
		if(direction != null) setIcon(getImageWithDirection(direction == QTimeLine.Direction.Forward));
		else {
			animationFrame = value;
			setIcon(imageAnim.getFrame(value));
		}
	}
	
	public boolean isAnimationActive() {
		return animation != null && animation.state() == QTimeLine.State.Running;
	}
	
	/** Returns whether the last movement was upward or the actual frame is the closed end frame.
	 * @return true if the last movement was upward or the actual frame is the closed end frame */
	public boolean isLastMovementUp() {
		return direction == QTimeLine.Direction.Backward || animationFrame == indexClosed;
	}
	
	/**
	 * Returns whether the last movement was downward or the actual frame is the open end frame.
	 * @return true if the last movement was downward or the actual frame is the open end frame
	 */
	public boolean isLastMovementDown() {
		return direction == QTimeLine.Direction.Forward || animationFrame == 0;
	}
	
	/**
	 * Values of 1 or less mean open and 99 or more mean closed. Anything else maps to a third of
	 * the closed index, or half of it when that index is 10 or less; e.g. closed 9 gives 4.
	 */
	private int getPositionIndex(int value) {
		if(value <= 1) return INDEX_OPEN;
		if(value >= 99) return indexClosed;
		return indexClosed/(indexClosed > 10 ? 3 : 2);
	}
	
	void iconAnimationChanged(int value) {
		// Wraps values shifted by the start offset back into the frame range.
		if(value >= animationFrames) value -= animationFrames;
		if(value < animationFrames)
			setIcon(imageAnim.getFrame(value));
	}
	
	/**
	 * Stops and disposes the timeline before the base release, so no frame signal reaches a
	 * released button.
	 */
	protected void release() {
		if(animation != null) {
			animation.stop();
			animation.dispose();
			animation = null;
		}
		super.release();
	}
}
