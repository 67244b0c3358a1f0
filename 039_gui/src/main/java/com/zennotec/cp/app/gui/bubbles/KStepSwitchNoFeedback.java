/*
 * Implements a graphics-item switch that holds an integer value between minimum and maximum and
 * changes it in step increments. A short press either fires a released-short event (manual mode)
 * or toggles between the off and on values; a long press plays an expand timeline, after which
 * dragging the thumb away from the centre of its move range starts a repeating value timer. In
 * manual mode that timer only raises rising-edge, long-press and release events, while otherwise
 * it steps the value itself. Every accepted value change marks the switch activated until a
 * one-shot timer clears it, and the icon animation runs faster the closer the value is to maximum.
 */
package com.zennotec.cp.app.gui.bubbles;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KIconAnimation;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.bubbles.ui.KStepSwitchNoFeedbackUI;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QEasingCurve;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QSize;
import com.trolltech.qt.core.QTimeLine;
import com.trolltech.qt.core.QTimer;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;

public class KStepSwitchNoFeedback extends KAbstractSwitch implements KActionListener {
	
	/**
	 * Each timing below can be overridden by an integer system property and otherwise uses the
	 * given default in milliseconds.
	 */
	private static final int UPDATE_VALUE_INTERVAL = Integer.getInteger("bje.cp.bubbles.value.timeout", 500);
	private static final int ACTIVE_TIMEOUT = Integer.getInteger("bje.cp.bubbles.active.timeout", 1500);		
	private static final int ICON_ANIMATION_DURATION = Integer.getInteger("bje.cp.bubbles.rotation.duration", 300);
	/** Expand animation duration */
	public static final int EXPAND_DURATION = Integer.getInteger("bje.cp.bubbles.expand.duration", 200);
	/** Expand animation update interval. */
	public static final int EXPAND_INTERVAL = Integer.getInteger("bje.cp.bubbles.expand.interval", 25);
	/** Expand animation easing curve. */
	public static final int EXPAND_CURVE = Integer.getInteger("bje.cp.bubbles.expand.curve", 0);
	/** Expand animation initial frame. */
	public static final int EXPAND_FRAMES_START = 0;
	/** Expand animation max frame. */
	public static final int EXPAND_FRAMES_END = 100;
		
	/**
	 * Created lazily by getComponentUI; the constructor calls that before createIconAnimation,
	 * which reads IMAGE_FAN from this field.
	 */
	KStepSwitchNoFeedbackUI	uiComp;

	int minimum;
	int maximum;
	int step;
	
	/**
	 * Stays within [minimum, maximum], since setValueInternal rejects anything outside that range.
	 */
	int value;	
	private int toggleOnValue;
	private int toggleOffValue;
	
	/**
	 * Set on every accepted value change and cleared by setInactive when the one-shot
	 * activatedTimer fires.
	 */
	private boolean isActivated;
	private final QTimer activatedTimer;	
		
	private final QTimer valueTimer;	
	private int valueTimerInterval;
	/**
	 * Signed offset of the thumb from the centre of the move range; positive means step up,
	 * negative step down, 0 means no drag step is pending.
	 */
	private int valueTimerDirection;
	/**
	 * True while the thumb is past the activation threshold and a drag step sequence is running.
	 */
	private boolean valueTimerActivated;
	private boolean autoUpdateInManualMode;
	
	private double lastMovedPosition;
	
	/**
	 * Stays true during the collapse animation and becomes false only in animateExpandFinished.
	 */
	private boolean isExpanded;
	private final QTimeLine expandTimer;
	private int expandWidth;
	
	protected QRectF thumbBounds;
	protected KIconAnimation iconAnimation;
	int iconAnimationDuration;
	/**
	 * Two-element array {left limit, right limit} for the thumb's x position; it must be set
	 * before a drag while expanded.
	 */
	private int[] moveRange;
	
	QPixmap	defaultIcon;
	/**
	 * When set, indexed by getIconState in the order off, on, intermediate, and replaces the
	 * animated default icon.
	 */
	KMultipartImage[] icons;
	
	private KMultipartImage plusIcon;
	private KMultipartImage minusIcon;
	
	private boolean	isRTL;
		
	public KStepSwitchNoFeedback(int minimum, int maximum, int step) {
		if(minimum > maximum)
			throw new IllegalArgumentException("Incorrect range.");
		setFlag(QGraphicsItem.GraphicsItemFlag.ItemUsesExtendedStyleOption);
		
		this.step = step;
		this.minimum = minimum;
		this.maximum = maximum;
		value = minimum;
		
		toggleOffValue = minimum;
		toggleOnValue = maximum;
		
		// Calling getComponentUI here creates uiComp, which createIconAnimation below depends on.
		defaultIcon = ((KStepSwitchNoFeedbackUI) getComponentUI()).IMAGE_FAN.getFrame(0);
		
		expandTimer = new QTimeLine(EXPAND_DURATION);
		expandTimer.setFrameRange(EXPAND_FRAMES_START, EXPAND_FRAMES_END);
		expandTimer.setUpdateInterval(EXPAND_INTERVAL);
		expandTimer.setEasingCurve(new QEasingCurve(KUtils.getQEasingCurve(EXPAND_CURVE)));
		expandTimer.frameChanged.connect(this, "animateExpand(int)");
		expandTimer.finished.connect(this, "animateExpandFinished()");		
		
		valueTimerInterval = UPDATE_VALUE_INTERVAL;
		valueTimer = new QTimer();
		valueTimer.setInterval(valueTimerInterval);	
		valueTimer.timeout.connect(this, "updateValueTimer()");
		
		activatedTimer = new QTimer();
		activatedTimer.setSingleShot(true);
		activatedTimer.setInterval(ACTIVE_TIMEOUT);		
		activatedTimer.timeout.connect(this, "setInactive()");	
		
		iconAnimationDuration = ICON_ANIMATION_DURATION;
		iconAnimation = createIconAnimation();
		iconAnimation.setKComponent(this);	
		
		setKActionListener(this);
	}
	
	public void risingEdge(KAction action) {	    
	    // Keeps the currently shown animation frame as the still icon so that stopping the
	    // animation does not snap back to frame 0.
	    defaultIcon = uiComp.IMAGE_FAN.getFrame(iconAnimation.getCurrentFrame());
		stopIconAnimation();
	}

	public void longPress(KAction action) {		
		setExpanded(true);
	}	

	public void releasedLong(KAction action) {
		// In manual mode the value timer is single-shot, so if it is still running it has not
		// fired yet and the release counts as short; once it has fired, the release counts as
		// long. The argument is 1 for an upward direction and 0 for a downward one.
		boolean firesShortRelease = valueTimer.isActive();
		valueTimer.stop();
		if(isManualMode() && valueTimerDirection != 0 && valueTimerActivated) {
			if(firesShortRelease)
				fireReleasedShortListeners(valueTimerDirection > 0 ? 1 : 0);			
			else fireReleasedLongListeners(valueTimerDirection > 0 ? 1 : 0);
		}
		// Resets the drag state so that the next expand begins from neutral before the bubble
		// collapses.
		valueTimerActivated = false;
		valueTimerDirection = 0;
		setExpanded(false);
	}

	public void releasedShort(KAction action) {
		valueTimerDirection = 0;
		valueTimer.stop();
		// A short press while expanded does nothing beyond stopping the value timer.
		if(!isExpanded()) {
			if(isManualMode()) {
				// Compares against the midpoint of the on/off values; e.g. off 10, on 30 gives a
				// threshold of 20. Action type 2 or 3 is fired,
				// 20 is passed through unchanged.
				int actionType = value < toggleOffValue + (toggleOnValue - toggleOffValue) / 2 ?
										2 : 3;
				if(action.getActionType() == KAction.ACTION_INTERMEDIATE)
					actionType = 20;
				fireReleasedShortListeners(actionType);
			} else {
				toggleValue(value, true);
			}
		}
    }
	
	/**
	 * Toggles switch value between toggleOffValue and toggleOnValue.
	 * @param value If value is less than the midpoint between toggleOffValue and
	 * toggleOnValue then it is considered as off value otherwise as on value.
	 * @param startAnimation If startAnimation is true then component paints the toggling
	 * icon animation. 
	 */
	protected void toggleValue(int value, boolean startAnimation) {
		// Same midpoint test as releasedShort; a value under it switches to toggleOnValue,
		// otherwise to toggleOffValue.
		boolean isOff = value < toggleOffValue + (toggleOnValue - toggleOffValue) / 2;		
		setValueInternal(isOff ? toggleOnValue : toggleOffValue, true, startAnimation);
	}

	public QRectF getThumbBounds() {
		return thumbBounds;
	}

	public void setThumbBounds(QRectF thumbBounds) {
		this.thumbBounds = thumbBounds;
	}
	
	public void setMoveRange(int[] moveRange) {
		this.moveRange = moveRange;
	}
	
	@Override
	public void setManualMode(boolean isManualMode) {
		super.setManualMode(isManualMode);
		// Single-shot in manual mode lets the timer fire one long-press event, after which
		// isActive() tells long and short releases apart.
		valueTimer.setSingleShot(isManualMode);
	}
	
	/**
	 * Sets interval for value updates to increase or decrease value.
	 * Default interval is 500 ms.
	 * @param interval Interval in milliseconds.
	 */
	public void setValueTimerInterval(int interval) {
		valueTimerInterval = interval;
		valueTimer.setInterval(valueTimerInterval);
	}
	
	public int getValueTimerInterval() {
		return valueTimerInterval;
	}

	/**
	 * Sets interval duration to play icon animation.
	 * Default interval is 300 ms.
	 * @param interval Interval in milliseconds. Interval must be positive value.
	 * @throws IllegalArgumentException if interval is not positive.
	 */	
	public void setIconAnimationInterval(int interval) {
		if(interval <= 0)
			throw new IllegalArgumentException("Animation interval must be a positive value.");
		iconAnimationDuration = interval;
	}
	
	protected KIconAnimation createIconAnimation() {
		KMultipartImage image = uiComp.IMAGE_FAN;
		KIconAnimation iconAnimation = new KIconAnimation(image, 0, -image.frameCount()) {

			@Override
			public QRectF getIconBounds() {
				// Reads thumbBounds on every call, so the icon follows the thumb as it is dragged.
				return thumbBounds;
			}
		};
		iconAnimation.setPaintAllMultipartFrames(true);
		return iconAnimation;
	}
		
	protected void startIconAnimation(boolean onExpand) {
		// Custom icons are static images chosen by getIconState, so a repaint is enough.
		if(icons != null)
			repaint();
		else {
			// The animation runs only while collapsed and above minimum; expanding calls this and
			// so stops it.
			boolean start = !isExpanded() && value > minimum;		
			if(start) {		
				if(!iconAnimation.isActive()) {
					// The cycle length shrinks as the value rises: with 300 ms, maximum 5 and
					// value 2 it is 1200 ms, and at value 5 it is 300 ms.
					iconAnimation.start(iconAnimationDuration * (maximum - value + 1));
				} else iconAnimation.setDuration(iconAnimationDuration * (maximum - value + 1));
				
			} else iconAnimation.stop();
		}
	}	
	
	public void stopIconAnimation() {
		if(iconAnimation.isActive())
			iconAnimation.stop();
	}
	
	public QPixmap getIcon() {
		return icons == null ? defaultIcon : icons[getIconState()].getFrame(0);
	}
	
	int getIconState() {
		// Exact matches only; any other value, including one between off and on, maps to the
		// intermediate state 2.
		if(value == toggleOffValue)
			return 0;
		else if(value == toggleOnValue)
			return 1;
		return 2;
	}
	
	public void setIcons(KMultipartImage offIcon, KMultipartImage onIcon,
			KMultipartImage intermediateIcon) {
		icons = new KMultipartImage[]{offIcon, onIcon, intermediateIcon};
	}

	protected boolean isPlusMinusIcons() {
		return true;
	}
	
	public void paintAdditionalIcon(QPainter painter) {
	}	

	public QRectF boundingRect() {
		return boundingRect;
	}

	@Override
	public KComponentUI getComponentUI() {
		if(uiComp == null)
			uiComp = new KStepSwitchNoFeedbackUI(isPlusMinusIcons());
		return uiComp;
	}

	public int getMinimum() {
		return minimum;
	}

	public void setMinimum(int minimum) {
		// Only checked against maximum; the current value and the toggle values are not
		// re-clamped.
		if(minimum > maximum)
			throw new IllegalArgumentException("Minimum is greater than maximum.");
		this.minimum = minimum;
	}

	public int getMaximum() {
		return maximum;
	}

	public void setMaximum(int maximum) {
		if(minimum > maximum)
			throw new IllegalArgumentException("Maximum is smaller than minimum.");
		this.maximum = maximum;
	}

	public int getStep() {
		return step;
	}
	
	public void setStep(int step) {
		this.step = step;
	}

	public int getValue() {
		return value;
	}
	
	public boolean isRTL() {
		return isRTL;
	}

	public void setRTL(boolean isRTL) {
		this.isRTL = isRTL;
	}
	
	protected boolean setValueInternal(int value, boolean fireEvent, boolean startAnimation) {
		// Returns false without side effects when the value is unchanged or out of range, so
		// callers can use the result to decide on a repaint or on restarting the value timer.
		if(this.value == value || value < minimum || value > maximum)
			return false;
		this.value = value;
		isActivated = true;
		
		if(startAnimation)
			startIconAnimation(false);
		// Restarting the one-shot timer extends the activated period with each change.
		activatedTimer.start();
		if(fireEvent)
			fireKChangeListeners(value);
		return true;
	}
	
	/**
	 * Sets new step value to the bubble switch.
	 * @param value New step value.
	 */	
	public void setValue(int value) {
		// Unlike setValueInternal, out-of-range input throws here, and no change listeners are
		// fired.
		if(value < minimum || value > maximum)
			throw new IllegalArgumentException("Value is out of range.");
		if(setValueInternal(value, false, true))
			repaint();
	}	
	
	/**
	 * Runs on each valueTimer timeout; in manual mode the value changes only when
	 * autoUpdateInManualMode is set.
	 */
	void updateValueTimer() {		
		if(valueTimerDirection != 0) {
			if(isManualMode() && valueTimerActivated)
				fireLongPressListeners(valueTimerDirection > 0 ? 1 : 0);
			if(autoUpdateInManualMode || !isManualMode()) {
				updateValue(valueTimerDirection);
				repaint();				
			}
		}
	}	
	
	public void setAutoUpdateInManualMode(boolean autoUpdateInManualMode) {
		this.autoUpdateInManualMode = autoUpdateInManualMode;
	}
	
	protected boolean updateValue(int valueDirection) {
		if(valueDirection > 0) {
			int stepInc = step;
			// Clamps the last step to the bound: value 8, step 5, maximum 10 gives an increment of
			// 2; at the bound the increment is 0 and false is returned.
			if(value + step > maximum)
				stepInc =  maximum - value;
			if(stepInc != 0)
				return setValueInternal(value + stepInc, true, !isManualMode());
		} else if(valueDirection < 0) {
			int stepDec = step;
			if(value - step < minimum)
				stepDec = value - minimum;
			if(stepDec != 0)
				return setValueInternal(value - stepDec, true,  !isManualMode());
		}
		return false;
	}
	
	private boolean canUpdateValue(int valueDirection) {
		if(valueDirection > 0) {
			return value < maximum;
		} else if(valueDirection < 0) {
			return value > minimum;
		}
		return false;
	}
	
	public int getToggleOffValue() {
		return toggleOffValue;
	}
	
	public void setToggleOffValue(int offValue) {
		// Keeps minimum <= off < on, so the midpoint test in toggleValue always has a positive
		// span.
		if(offValue < minimum || offValue >= toggleOnValue)
			throw new IllegalArgumentException("Value is out of range.");
		if(toggleOffValue != offValue) {
			toggleOffValue = offValue;
			repaint();
		}
	}	
	
	public int getToggleOnValue() {
		return toggleOnValue;
	}
	
	public void setToggleOnValue(int onValue) {
		if(onValue <= toggleOffValue || onValue > maximum)
			throw new IllegalArgumentException("Value is out of range.");
		if(toggleOnValue != onValue) {
			toggleOnValue = onValue;
			repaint();
		}
	}	
	
	public int getExpandWidth() {
		return expandWidth;
	}
	
	private void setExpanded(boolean isExpanded) {
		// Expanding sets the flag at once, but collapsing waits for the timeline to finish.
		if(this.isExpanded != isExpanded) {
			if(isExpanded) {
				this.isExpanded = true;				
				startIconAnimation(true);
				expandTimer.setDirection(QTimeLine.Direction.Forward);
			} else {
				expandTimer.setDirection(QTimeLine.Direction.Backward);
			}
			// If the timeline is already running, only its direction changes, so a collapse during
			// expansion reverses from the current frame.
			if(QTimeLine.State.NotRunning.equals(expandTimer.state()))
				expandTimer.start();
		}
	}
	
	void animateExpand (int value) {
		// Receives the timeline frame, 0 to 100, which the UI uses as the expansion width.
		expandWidth = value;
		repaint();
	}
	
	void animateExpandFinished() {
		// A finished backward run means collapsed, so the icon animation is allowed to resume.
		if(QTimeLine.Direction.Backward.equals(expandTimer.direction())) {
			isExpanded = false;			
			startIconAnimation(true);
		} else isExpanded = true;
		repaint();
	}
	
	public boolean isActivated() {
		return isActivated;
	}
	
	void setInactive() {
		if(isActivated) {
			isActivated = false;
			repaint();
		}
	}
	
	public boolean isExpanded() {
		return isExpanded;
	}	
	
	public KIconAnimation getIconAnimation() {
		return iconAnimation;
	}

	public KMultipartImage getPlusIcon() {
		return plusIcon;
	}

	public void setPlusIcon(KMultipartImage plusIcon) {
		this.plusIcon = plusIcon;
	}

	public KMultipartImage getMinusIcon() {
		return minusIcon;
	}

	public void setMinusIcon(KMultipartImage minusIcon) {
		this.minusIcon = minusIcon;
	}

	public double getLastMovedPosition() {
		return lastMovedPosition;
	}
	
	/** Listens to mouse move event. */
	@Override
	public void mouseMoveEvent(QGraphicsSceneMouseEvent event) {
		if(isExpanded) {
			// Moves the thumb by the mouse delta since the last event, then clamps it to
			// moveRange.
			double movedPosition = thumbBounds.x() + (event.pos().x() - event.lastPos().x());
			if(movedPosition < moveRange[0]) {
				movedPosition = moveRange[0];
			} else if(movedPosition > moveRange[1]) {
				movedPosition = moveRange[1];
			}
			if(movedPosition != lastMovedPosition) {		
				// Signed distance of the thumb from the centre of the move range; its sign is the step
				// direction and its size is compared against the threshold below. With moveRange
				// {0, 100} and the thumb at 80, the direction is 30.
				valueTimerDirection = (int) (movedPosition - (moveRange[0] + (moveRange[1] - moveRange[0]) / 2));
				if(isRTL)
					valueTimerDirection = -valueTimerDirection;
				// Hysteresis: with THUMB_SIZE 40, stepping starts beyond 20 from centre and stops
				// only at 10 or less, which stops the thumb jittering around one threshold.
				int maxDist = valueTimerActivated ? uiComp.THUMB_SIZE / 4 : uiComp.THUMB_SIZE / 2;
				if(Math.abs(valueTimerDirection) > maxDist) {	
					if(!valueTimerActivated) {
						// No stepping starts when the value already sits at the bound in that
						// direction.
						if(canUpdateValue(valueTimerDirection)) {
							valueTimerActivated = true;
							if(isManualMode()) {
								if(!valueTimer.isActive()) {
									fireRisingEdgeListeners(valueTimerDirection > 0 ? 1 : 0,
											null);
									valueTimer.start();
								}
							} else if(!valueTimer.isActive()) {
								// Outside manual mode the first step is applied at once, and the
								// timer repeats it only if that step changed the value.
								boolean hasUpdate = updateValue(valueTimerDirection);
								if(hasUpdate)
									valueTimer.start();
							}							
						}
					}
				} else {
					// The thumb is back near the centre, so any step sequence ends here, and in
					// manual mode a short or long release is reported as in releasedLong.
					boolean isValueTimerActivated = valueTimerActivated;
					valueTimerActivated = false;
					if(isManualMode()) {
						boolean firesShortRelease = valueTimer.isActive();
						valueTimer.stop();
						if(isValueTimerActivated) {
							if(firesShortRelease)
								fireReleasedShortListeners(valueTimerDirection > 0 ? 1 : 0);			
							else fireReleasedLongListeners(valueTimerDirection > 0 ? 1 : 0);
						}						
					} else {						
						valueTimer.stop();						
					}
					valueTimerDirection = 0;
				}
				lastMovedPosition =  movedPosition;
				thumbBounds.moveLeft(movedPosition);
				repaint();
			}
		}
	}	

	@Override
	public void mousePressEvent(QGraphicsSceneMouseEvent event) {
	    // Ignoring presses outside the thumb lets them pass on to items underneath, and no press,
	    // long press or toggle starts for this switch.
	    if(!thumbBounds.contains(event.pos())) {
	    	event.ignore();
	    	return;
	    }
		super.mousePressEvent(event);
	}
	
	/** Dispose self. */
	@Override
	public void destroy() {		
		// Disposes the owned timers and animation before the base class is destroyed.
		if(expandTimer != null)
			expandTimer.dispose();			
		if(activatedTimer != null)
			activatedTimer.dispose();			
		if(valueTimer != null)
			valueTimer.dispose();
		if(iconAnimation != null)
			iconAnimation.dispose();			
		super.destroy();
	}
}
