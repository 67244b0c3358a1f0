/*
 * Drives a blind control whose value runs from minimum (closed) to maximum (open), with the
 * direction of travel kept in directionMove and a mid-way stop kept in isIntermediateStop. Short
 * and long releases update that state, then notify listeners with the target extreme or -1 for a
 * stop, then pass the action on to the base class. setValueInternal clears the direction whenever
 * an extreme is reached. createIconAnimation has to run before getIcon, because it sets the frame
 * indices that getIcon uses to pick a picture for the wind alarm, for a stop or for the current
 * value.
 */
package com.zennotec.cp.app.gui.bubbles;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KIconAnimation;
import com.zennotec.cp.app.gui.bubbles.ui.KStepSwitchNoFeedbackUI;
import com.zennotec.cp.app.gui.control.KBlindButton;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QPixmap;

public class KBlindSwitch extends KStepSwitchControl {
	public static final int OPENED_STATE = 1;

	public static final int CLOSED_STATE = -1;

	public static final int INTERMEDIATE_STATE = 0;

	public static final int ALARM_STATE = 2;

	/**
	 * All four frame indices stay 0 until createIconAnimation derives them from the image's frame
	 * count.
	 */
	private int BLIND_MIDDLE_FRAME;

	private int BLIND_LAST_FRAME; // 100%

	private int BLIND_UP_FRAME; // >frame 100%

	private int BLIND_DOWN_FRAME; // <frame 100%

	private KMultipartImage blindImages;

	private int directionMove; // 0 - stop, 1 - up(open), -1 - down(close)

	/**
	 * Makes getIcon show a direction or middle frame instead of the frame for the current value.
	 */
	private boolean isIntermediateStop;

	/**
	 * Used instead of iconAnimation.isActive() when super.icons is set; the release handlers check
	 * both.
	 */
	private boolean isActiveAnimation;

	private boolean windAlarm;

	private QPixmap windAlarmIcon;

	// defines the blind type
	private boolean isType2;

	private int iconAnimationFrames;

	public KBlindSwitch(int openMinValue, int closeMaxValue, int step,
			boolean isType2) {
		this(openMinValue, closeMaxValue, step, isType2, false);
	}

	public KBlindSwitch(int openMinValue, int closeMaxValue, int step,
			boolean isType2, boolean hasFeedback) {
		this(openMinValue, closeMaxValue, step, isType2, hasFeedback, null);
	}

	public KBlindSwitch(int openMinValue, int closeMaxValue, int step,
			boolean isType2, boolean hasFeedback, KMultipartImage animationImage) {
		super(openMinValue, closeMaxValue, step, hasFeedback, false,
				animationImage);
		// The check runs after the super constructor, which Java requires to come first, so the
		// base class has already been built with the value.
		if (openMinValue < 0)
			throw new IllegalArgumentException(
					"Blind control can't has negative values.");

		this.isType2 = isType2;
	}

	private boolean isClosed() {
		return super.value == super.minimum;
	}

	private boolean isOpened() {
		return super.value == super.maximum;
	}

	/**
	 * Always return true, values are always in valid range.
	 */
	public boolean canUpdateValue(int valueDirection) {
		return true;
	}

	void animateExpandFinished() {
		super.animateExpandFinished();
		// Type 2 blinds also start the activated timer once expansion finishes.
		if (isType2)
			startActivatedTimer(true);
	}

	public final void risingEdge(KAction action) {
		// intentionally empty
	}

	public final void releasedShort(KAction action) {
		if (windAlarm)
			return;

		if (isType2) { // type2 = toggle open/close
			setExpanded(!isExpanded());
			return;
		}

		// If control is in opened/closed state and in the same
		// direction, stop current animation and activate a new one
		if (isClosed() && directionMove == 0) { // open
			directionMove = 1;
			isIntermediateStop = false;
			stopIconAnimation();
			if (!isManualMode()) {
				startIconAnimation(false);
				fireKChangeListeners(super.maximum);
			}

		} else if (isOpened() && directionMove == 0) { // close
			directionMove = -1;
			isIntermediateStop = false;
			stopIconAnimation();
			if (!isManualMode()) {
				startIconAnimation(false);
				fireKChangeListeners(super.minimum);
			}

		} else if (super.iconAnimation.isActive() || isActiveAnimation) {
			// stop current animation
			isIntermediateStop = true;
			stopIconAnimation();
			if (!isManualMode()) { // control stop at anytime
				fireKChangeListeners(-1);
			} else {
				// report a stop action
				action = new KAction(this, KAction.ACTION_INTERMEDIATE);
			}

		} else {
			// This resumes in the last direction; when directionMove is 0 the target is minimum,
			// because 0 is not > 0.
			isIntermediateStop = false;
			startIconAnimation(false);
			if (!isManualMode())
				fireKChangeListeners(directionMove > 0 ? super.maximum
						: super.minimum);
		}

		super.releasedShort(action);
	}

	protected int getThumbActionType(KAction action) {
		if (directionMove == 0)
			return KAction.ACTION_INTERMEDIATE;

		// Gives 2 while opening and 3 while closing, the same codes that getActionType uses.
		return directionMove > 0 ? 2 : 3;
	}

	public final void releasedLong(KAction action) {
		if (windAlarm)
			return;

		// Between the extremes, a long release only counts as a stop while an animation runs; at
		// an extreme it resets the direction so the next short release starts from rest.
		if (!isClosed() && !isOpened()) {
			// release during animation
			if (super.iconAnimation.isActive() || isActiveAnimation) {
				isIntermediateStop = true;
				fireKChangeListeners(-1);
			}
		} else {
			directionMove = 0; // nothing happen for new stroke
			isIntermediateStop = false;
			stopIconAnimation();
		}

		super.releasedLong(action);
	}

	public void longPress(KAction action) {
		if (!windAlarm) {
			super.longPress(action);
		} // ignored during wind alarm
	}

	protected int getActionType(KAction action) {
		int actionType = action.getActionType();
		// Any type other than 20 is replaced: opened gives 3 and closed gives 2. In between it
		// follows directionMove, or becomes 20 when the blind is still.
		if (actionType != 20) {
			if (isOpened())
				actionType = 3;
			else if (isClosed())
				actionType = 2;
			else {
				if (directionMove == 0)
					actionType = 20;
				else
					actionType = directionMove > 0 ? 2 : 3;
			}
		}

		return actionType;
	}

	/**
	 * Method overrides having disable toggle value execution.
	 */
	protected void toggleValue(int value, boolean startAnimation) {
	}

	protected boolean setValueInternal(int value, boolean fireEvent,
			boolean startAnimation) {
		// Reaching either extreme resets the motion, so the next short release takes one of the
		// from-rest branches.
		if (value == super.minimum || value == super.maximum) {
			directionMove = 0; // stop after reach extremes
			isIntermediateStop = false;
		}

		if (super.setValueInternal(value, fireEvent, startAnimation))
			return true;

		return false;
	}

	protected boolean updateValue(int valueDirection) {
		// The direction is stored before delegating, so that getActionType and getIcon see it.
		directionMove = valueDirection;

		return super.updateValue(valueDirection);
	}

	protected KIconAnimation createIconAnimation(KMultipartImage animationImage) {
		if (animationImage == null)
			blindImages = ((KStepSwitchNoFeedbackUI) getComponentUI()).IMAGE_BLIND;
		else
			blindImages = animationImage;

		// Layout example: a 15-frame image gives DOWN 14, UP 13 and LAST 12. Since 12 > 10, MIDDLE
		// = 13/3 - 1 = 3, and 13 position frames are animated. An 8-frame image gives LAST 5 and
		// MIDDLE = 6/2 - 1 = 2.
		BLIND_DOWN_FRAME = blindImages.frameCount() - 1;
		BLIND_UP_FRAME = BLIND_DOWN_FRAME - 1;
		BLIND_LAST_FRAME = BLIND_UP_FRAME - 1;

		if (BLIND_LAST_FRAME > 10)
			BLIND_MIDDLE_FRAME = ((BLIND_LAST_FRAME + 1) / 3) - 1;
		else
			BLIND_MIDDLE_FRAME = ((BLIND_LAST_FRAME + 1) / 2) - 1;

		iconAnimationFrames = BLIND_LAST_FRAME + 1;

		// The interval grows with the frame count, at KBlindButton.ANIMATION_INTERVAL per position
		// frame.
		setIconAnimationInterval(iconAnimationFrames
				* KBlindButton.ANIMATION_INTERVAL);

		// The animation always draws inside thumbBounds and reports itself enabled.
		KIconAnimation iconAnimation = new KIconAnimation(blindImages, 0,
				-iconAnimationFrames) {

			public QRectF getIconBounds() {
				return thumbBounds;
			}

			public boolean isEnabled() {
				return true;
			}
		};
		iconAnimation.setPaintAllMultipartFrames(true);
		return iconAnimation;
	}

	protected void startIconAnimation(boolean onExpand) {
		// At an extreme there is nothing to animate, so any running animation is stopped.
		if (super.value == super.minimum || super.value == super.maximum) {
			stopIconAnimation();
			return;
		}

		// With icons defined, animating only means setting the flag and repainting; a call made on
		// expand leaves the flag unchanged.
		if (super.icons != null) { // if icons animation was defined
			if (!onExpand) {
				isActiveAnimation = true;
				repaint();
			}
			return;
		}

		if (!onExpand && super.iconAnimation.isActive()) {
			if ((directionMove > 0) != super.iconAnimation.isInvertedAnimation()) {
			}
		}
	}

	public void startAnimation(int state) {
		startAnimation(state, true);
	}

	public void startAnimation(int state, boolean updateValueInternal) {
		if (state == INTERMEDIATE_STATE)
			return; //cannot animate intermediate state

		// The state is read before setValueInternal overwrites the value.
		boolean wasIntermediateStop = getState() == INTERMEDIATE_STATE;

		// set model value without any call backs (listeners)
		if (updateValueInternal)
			setValueInternal(
					(getToggleOnValue() - getToggleOffValue()) / 2,
					false,
					false);
		// Any state other than OPENED_STATE is treated as closing.
		directionMove = state == OPENED_STATE ? 1 : -1;

		if (super.icons != null) { // if icons animation was defined
			isActiveAnimation = true;

			repaint();
			return;
		}

		// start animation according to blind direction

		// if animation was stopped - set be at center position
		if (wasIntermediateStop)
			setAnimationFrame(iconAnimationFrames / 2);

		// Example: ANIMATION_DURATION 3000 and iconAnimationDuration 1300 give ceil(2.31) = 3
		// iterations. A duration shorter than one cycle gives 1, and a duration of 0 or less gives
		// 0.
		int iterations = 0;
		if (KBlindButton.ANIMATION_DURATION <= 0)
			iterations = 0;
		else if (KBlindButton.ANIMATION_DURATION < super.iconAnimationDuration)
			iterations = 1;
		else
			iterations = (int) Math.ceil((double) KBlindButton.ANIMATION_DURATION
					/ super.iconAnimationDuration);
		super.iconAnimation.start(super.iconAnimationDuration,
				state == OPENED_STATE, iterations);
	}

	private void setAnimationFrame(int frame) {
		super.iconAnimation.resetCurrentFrame(frame);
	}

	public void stopAnimation(int state) {
		stopAnimation(state, true);
	}

	public void stopAnimation(int state, boolean updateIfStopped) {
		// With updateIfStopped false, the call does nothing unless iconAnimation is active, even
		// when icons are defined.
		if (!updateIfStopped && !super.iconAnimation.isActive())
			return;

		if (super.icons != null) { // if icons animation was defined
			isActiveAnimation = false;
		} else {
			super.iconAnimation.stop();
		}

		// Only the non-updating path marks an intermediate stop.
		if (state == INTERMEDIATE_STATE && !updateIfStopped)
			isIntermediateStop = true;

		setState(state);
		
		repaint();
	}

	public void stopIconAnimation() {
		if (super.icons != null) { // if icons animation was defined
			isActiveAnimation = false;
			repaint();
		} else {
			super.iconAnimation.stop();
		}
	}

	private void setState(int state) {
		// ALARM_STATE and unknown states leave the value unchanged; the other states write it
		// without firing events.
		if (state == OPENED_STATE) // open
			setValueInternal(getToggleOnValue(), false, false);
		else if (state == CLOSED_STATE) // close
			setValueInternal(getToggleOffValue(), false, false);
		else if (state == INTERMEDIATE_STATE) // stop
			setValueInternal((getToggleOnValue() - getToggleOffValue()) / 2, false,
					false);
	}

	public int getState() {
		if (isOpened())
			return OPENED_STATE;
		else if (isClosed())
			return CLOSED_STATE;
		else
			return INTERMEDIATE_STATE;
	}

	public boolean isWindAlarm() {
		return windAlarm;
	}

	public void setWindAlarm(boolean windAlarm) {
		// Toggling the alarm stops the animation and collapses the control; setting the same value
		// again does nothing.
		if (this.windAlarm != windAlarm) {
			this.windAlarm = windAlarm;
			stopIconAnimation();
			setExpanded(false);
			repaint();
		}
	}

	public void setWindAlarmIcon(QPixmap windAlarmIcon) {
		this.windAlarmIcon = windAlarmIcon;
	}

	public QPixmap getIcon() {
		if (windAlarm)
			return windAlarmIcon == null ? blindImages.getFrame(BLIND_LAST_FRAME)
					: windAlarmIcon;

		if (isIntermediateStop) { // stopped on intermediate position
			if (super.icons == null) {

				// Type 2 shows position frames at the extremes, and other types show the up or
				// down frame. Anything else falls through to the middle frame.
				if (isType2) {
					if (isOpened()) {
						return blindImages.getFrame(0);
					} else if (isClosed()) {
						return blindImages.getFrame(BLIND_LAST_FRAME);
					}
				} else {
					if (directionMove > 0)
						return blindImages.getFrame(BLIND_UP_FRAME);
					else if (directionMove < 0)
						return blindImages.getFrame(BLIND_DOWN_FRAME);
				}

				// if action has been interrupted(before model was changed)
				return blindImages.getFrame(BLIND_MIDDLE_FRAME);
			} else {
				return super.getIcon();
			}
		}

		if (super.icons == null) {
			// position blind animation according to value / max
			int frameIndex = (int) ((1 - (double) super.value / super.maximum) * (BLIND_LAST_FRAME));
			return blindImages.getFrame(frameIndex);
		}

		return super.getIcon();
	}

	public String getText() {
		// Explicit text wins; otherwise the value is shown, with the unit appended when there is
		// one.
		if (super.text != null)
			return super.text;

		return getUnit() == null ? String.valueOf(getValue()) : String
				.valueOf(getValue()) + getUnit();
	}
}
