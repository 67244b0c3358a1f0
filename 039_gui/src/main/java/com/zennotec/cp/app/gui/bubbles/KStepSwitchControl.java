/*
 * Implements a stepping switch graphics item whose value moves between a minimum and a maximum in
 * fixed steps, driven by presses on minus, plus and thumb regions. mousePressEvent hit-tests each
 * press against the thumb, minus and plus bounds and stores the result in flags that the KAction
 * callbacks (risingEdge, longPress, releasedShort, releasedLong) and the release handler then
 * branch on. In automatic mode the control changes its own value through updateValue and
 * setValueInternal and restarts an icon animation; in manual mode it only fires listener events
 * and leaves the value alone. Several lazily created Qt timers share this state: a repeat timer
 * for held buttons, a timeline animating expansion, and single-shot timers that end the
 * value-activated highlight and collapse the expanded view. The UI must supply the bounds and the
 * move range through their setters before presses reach the hit tests.
 */
package com.zennotec.cp.app.gui.bubbles;

import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KIconAnimation;
import com.zennotec.cp.app.gui.basic.KMouseEvent;
import com.zennotec.cp.app.gui.basic.KMouseListener;
import com.zennotec.cp.app.gui.basic.KScene;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.bubbles.ui.KStepSwitchFeedbackUI;
import com.zennotec.cp.app.gui.bubbles.ui.KStepSwitchNoFeedbackUI;
import com.zennotec.cp.app.gui.control.KFanButton;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QEasingCurve;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QTimeLine;
import com.trolltech.qt.core.QTimer;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;
import com.trolltech.qt.gui.QPixmap;

/**
 * Combines its own KAction callbacks with a scene mouse listener, which it uses to collapse on
 * presses outside the item.
 */
public class KStepSwitchControl extends KAbstractSwitch implements KActionListener, KMouseListener {
	/**
	 * These are read once at class load from system properties via Integer.getInteger, so changing
	 * a property later has no effect; this one sets the default repeat interval of the value timer
	 * in milliseconds.
	 */
	private static final int UPDATE_VALUE_INTERVAL = Integer.getInteger("bje.cp.bubbles.value.update", 500); // 500ms by default.
	public static final int ACTIVE_TIMEOUT = Integer.getInteger("bje.cp.bubbles.active.timeout", 5000); // 5s by default.
	public static final int COLLAPSE_TIMEOUT = Integer.getInteger("bje.cp.cf.autohide.timeout", 5000); // 5s by default.
	
	public static final int EXPAND_DURATION = Integer.getInteger("bje.cp.bubbles.expand.duration", 200); // 200ms by default.
	/**
	 * Passed to KUtils.getQEasingCurve to choose the easing curve of the expand timeline.
	 */
	public static final int EXPAND_CURVE = Integer.getInteger("bje.cp.bubbles.expand.curve", 0);
	/**
	 * The expand timeline runs frames 0 to 100, which animateExpand stores in expandWidth as the
	 * expansion progress.
	 */
	public static final int EXPAND_FRAMES_START = 0;
	public static final int EXPAND_FRAMES_END = 100;

	/**
	 * mouseMoveEvent returns at once, and the thumb branches in releasedLong and
	 * startActivatedTimer are skipped, unless this is true.
	 */
	private boolean THUMB_CAN_MOVE = false;

	KStepSwitchNoFeedbackUI uiComp;
	private final boolean hasFeedback;
	private final boolean hasPlusMinusIcons;
	int minimum;
	int maximum;
	int step;
	int value;
	private int toggleOnValue;
	private int toggleOffValue;
	/**
	 * True from a value change until valueActivatedTimer fires ACTIVE_TIMEOUT ms later.
	 */
	private boolean isValueActivated;
	/**
	 * Set once a collapse countdown has been armed while expanded; later presses then restart that
	 * countdown.
	 */
	private boolean isExpandedClicksActivated;
	private QTimer expandedClicksActivatedTimer;
	private QTimer valueActivatedTimer;
	private QTimer valueTimer;
	private int valueTimerInterval;
	/**
	 * Holds +1 or -1 when set from the plus or minus region, or the signed pixel offset of a
	 * dragged thumb; only its sign is read downstream, and 0 means no stepping is in progress.
	 */
	private int valueTimerDirection;
	private boolean valueTimerActivated;
	private double lastMovedPosition;
	private boolean isExpanded;
	private QTimeLine expandTimer;
	/**
	 * Current frame of the expand timeline, from 0 when collapsed to 100 when fully expanded.
	 */
	private int expandWidth;
	protected QRectF thumbBounds;
	private QRectF collapsedBounds;
	private QRectF plusBounds;
	private QRectF minusBounds;
	protected KIconAnimation iconAnimation;
	int iconAnimationDuration;
	/**
	 * Two entries: the lower and upper x limits for the dragged thumb.
	 */
	private int[] moveRange;
	/**
	 * Indexed by getIconState in the order off, on, intermediate; when null, the fan animation is
	 * drawn instead.
	 */
	KMultipartImage[] icons;
	private KMultipartImage plusIcon;
	private KMultipartImage minusIcon;
	private boolean isRTL;
	private QRectF textBounds;
	String text;
	private String unit;
	private boolean isThumbBoundsClick;
	private boolean isPlusBoundsClick;
	private boolean isMinusBoundsClick;
	/**
	 * Guards the single timeout connection of valueTimer, so repeated startValueTimer calls attach
	 * updateValueTimer only once and each tick steps only once.
	 */
	private boolean initValueTimer;
	/**
	 * Ensures the control registers as a scene mouse listener only on its first expansion.
	 */
	private boolean initOnExpand;
	
	/* ================================================================================================ */
	// Public.

	/**
	 * Create a step switch spanning from min to max and snap to these steps.
	 * @param min the minimum value of the switch.
	 * @param max the maximum value of the switch.
	 * @param step the step of the switch.
	 */
	public KStepSwitchControl(int min, int max, int step, boolean hasFeedback) {
		// Uses plus and minus icons and no custom icon animation image.
		this(min, max, step, hasFeedback, true, null);
	}

	KStepSwitchControl(int min, int max, int step, boolean hasFeedback, boolean hasPlusMinusIcons, KMultipartImage iconAnim) {
		// Equal bounds are allowed, giving a switch with a single value.
		if (min > max) {
			throw new IllegalArgumentException("Incorrect range.");
		}

		setFlag(QGraphicsItem.GraphicsItemFlag.ItemUsesExtendedStyleOption);

		this.hasFeedback = hasFeedback;
		this.hasPlusMinusIcons = hasPlusMinusIcons;
		this.step = step;

		this.minimum = min;
		this.maximum = max;
		// The value starts at the minimum, and the toggle pair defaults to the full range, so in
		// automatic mode a thumb click jumps between min and max.
		this.value = min;
		toggleOffValue = min;
		toggleOnValue = max;
		valueTimerInterval = UPDATE_VALUE_INTERVAL;

		// Superclass initialisation runs here, after the range and step fields are set, because
		// this class overrides init() with an empty body.
		super.init();
		
		valueTimer = new QTimer();
		valueTimer.setInterval(valueTimerInterval);

		iconAnimationDuration = KFanButton.ANIMATION_DURATION;
		iconAnimation = createIconAnimation(iconAnim);
		iconAnimation.setKComponent(this);

		// The control listens to its own KAction events, which arrive in risingEdge, longPress,
		// releasedShort and releasedLong.
		setKActionListener(this);
	}
	
	/* ================================================================================================ */
	// Public or protected overridable.

	@Override
	public void init() {
	}
	
	@Override
	public KComponentUI getComponentUI() {
    	// The UI is created on first request and cached; hasFeedback selects the feedback variant,
    	// and both variants receive the plus/minus icon flag.
    	if (null == uiComp) {
	    	if (hasFeedback) {
    			uiComp = new KStepSwitchFeedbackUI(hasPlusMinusIcons);
	    	}
	    	else {
    			uiComp = new KStepSwitchNoFeedbackUI(hasPlusMinusIcons);
	    	}
    	}
    	return uiComp;
	}
	
	@Override
	public void risingEdge(KAction action) {
		// Branches are checked in the order thumb, minus, plus, so if overlapping bounds set
		// several flags, the thumb wins.
		if (isThumbBoundsClick) {
			stopIconAnimation();
		}
		else if (isMinusBoundsClick) {
			valueTimerActivated = true;
			// In right-to-left layouts the minus region increases the value, so both the direction
			// and the listener index are swapped; the index is 1 for an increase and 0 for a
			// decrease.
			valueTimerDirection = isRTL() ? 1 : -1;
			if (isManualMode()) {
				fireRisingEdgeListeners(isRTL() ? 1 : 0);
			}
			else {
				// Automatic mode steps once immediately on press; a held press then continues
				// through longPress and the value timer.
				updateValue(valueTimerDirection);
				repaint();
			}
		}
		else if (isPlusBoundsClick) {
			valueTimerActivated = true;
			valueTimerDirection = isRTL() ? -1 : 1;
			if (isManualMode()) {
				fireRisingEdgeListeners(isRTL() ? 0 : 1);
			}
			else {
				updateValue(valueTimerDirection);
				repaint();
			}
		}
	}

	@Override
	public void longPress(KAction action) {
		if (isThumbBoundsClick) {
			// Holding the thumb expands the control instead of stepping.
			setExpanded(true);
		}
		else if (isMinusBoundsClick) {
			valueTimerActivated = true;
			valueTimerDirection = isRTL() ? 1 : -1;
			// The repeat timer calls updateValueTimer every valueTimerInterval ms until a release
			// stops it; in manual mode it is single-shot, so only one long-press event fires.
			startValueTimer();
		}
		else if (isPlusBoundsClick) {
			valueTimerActivated = true;
			valueTimerDirection = isRTL() ? -1 : 1;
			startValueTimer();
		}
	}

	@Override
	public void releasedLong(KAction action) {
		stopValueTimer();
		if (isThumbBoundsClick) {
			if (THUMB_CAN_MOVE) {
				// A drag counts as changing the value only while a direction is set and
				// mouseMoveEvent has activated stepping.
				boolean isValueChanged = (valueTimerDirection != 0 && valueTimerActivated);
				if (isManualMode() && isValueChanged) {
					// A single-shot timer that is still pending means no long-press event has
					// fired yet, so the release is reported as short.
					boolean firesShortRelease = valueTimer.isActive();
					if (firesShortRelease) {
						fireReleasedShortListeners(valueTimerDirection > 0 ? 1 : 0);
					}
					else {
						fireReleasedLongListeners(valueTimerDirection > 0 ? 1 : 0);
					}
				}
				valueTimerActivated = false;
				valueTimerDirection = 0;
				setExpanded(false); // Releasing on the thumb collapses the step switch.
				// Returning here skips the forced collapse countdown below, since a collapse has
				// just been requested.
				return;
			}
		}
		else if (isMinusBoundsClick) {
			if (isManualMode()) {
				fireReleasedLongListeners(isRTL() ? 1 : 0);
			}
		}
		else if (isPlusBoundsClick) {
			if (isManualMode()) {
				fireReleasedLongListeners(isRTL() ? 0 : 1);
			}
		}

		valueTimerActivated = false;
		valueTimerDirection = 0;
		// Forcing restarts the collapse countdown after every held release while expanded; when
		// collapsed it does nothing.
		startActivatedTimer(true);
	}
	
	@Override
	public void releasedShort(KAction action) {
		valueTimerActivated = false;
		valueTimerDirection = 0;
		stopValueTimer();

		// Plus and minus releases report KAction.ACTION_PLUS or ACTION_MINUS, swapped in
		// right-to-left layouts, unlike the 0/1 indices used for held presses.
		if (isMinusBoundsClick) {
			if (isManualMode()) {
				fireReleasedShortListeners(isRTL() ? KAction.ACTION_PLUS : KAction.ACTION_MINUS);
			}
		}
		else if (isPlusBoundsClick) {
			if (isManualMode()) {
				fireReleasedShortListeners(isRTL() ? KAction.ACTION_MINUS : KAction.ACTION_PLUS);
			}
		} 
		else if (isThumbBoundsClick) {
			if (isManualMode()) {
				fireReleasedShortListeners(getThumbActionType(action));
			}
			else {
				// In automatic mode the value flips between the toggle values and change listeners
				// are fired.
				toggleValue(value, true);
				repaint();
			}
		}
	}
	
	@Override
	public void focusLost() {
		setExpanded(false);
	}
	
	/**
	 * Returns ACTION_OFF at the on value, ACTION_ON at the off value, and ACTION_OFF for any value
	 * in between.
	 */
	protected int getThumbActionType(KAction action) { // on/off scenario.
		int actionType;
		if (value == toggleOnValue) {
			actionType = KAction.ACTION_OFF;
		}
		else if (value == toggleOffValue) {
			actionType = KAction.ACTION_ON;
		}
		else {
			actionType = KAction.ACTION_OFF;
		}
		
		return actionType;
	}
	
	protected void toggleValue(int value, boolean startAnimation) {
        // The midpoint picks the target: with off 0 and on 10 the midpoint is 5.0, so value 3
        // jumps to 10 and value 7 jumps to 0; a value exactly at 5 goes to off.
        boolean isOff = value < (toggleOnValue + toggleOffValue) / 2.0;
        setValueInternal(isOff ? toggleOnValue : toggleOffValue, true, startAnimation);
	}

	public boolean isLeftClick() {
		// True only while the mouse is held on the minus region; the region flag on its own stays
		// set after release.
		return isMinusBoundsClick && isMousePressed();
	}
	
	public boolean isRightClick() {
		return isPlusBoundsClick && isMousePressed();
	}
	
	public QRectF getThumbBounds() {
		return thumbBounds;
	}

	public void setThumbBounds(QRectF thumbBounds) {
		this.thumbBounds = thumbBounds;
	}

	public void setCollapsedBounds(QRectF collapsedBounds) {
		this.collapsedBounds = collapsedBounds;
	}

	public void setPlusBounds(QRectF plusBounds) {
		this.plusBounds = plusBounds;
	}

	public void setMinusBounds(QRectF minusBounds) {
		this.minusBounds = minusBounds;
	}

	public void setMoveRange(int[] moveRange) {
		this.moveRange = moveRange;
	}

	@Override
	public void setManualMode(boolean isManualMode) {
		super.setManualMode(isManualMode);
		// Manual mode makes the repeat timer single-shot, so a hold produces one long-press
		// notification instead of repeated automatic steps.
		valueTimer.setSingleShot(isManualMode);
	}

	public void setValueTimerInterval(int interval) {
		// Stored in a field and pushed to the repeat timer, which uses it as the step period while
		// a button is held.
		this.valueTimerInterval = interval;
		valueTimer.setInterval(valueTimerInterval);
	}

	public int getValueTimerInterval() {
		return valueTimerInterval;
	}

	public void setIconAnimationInterval(int interval) {
		// Zero or negative durations are rejected; startIconAnimation uses the value when it
		// starts the fan animation.
		if (interval <= 0) {
			throw new IllegalArgumentException("Animation interval must be a positive value.");
		}
		this.iconAnimationDuration = interval;
	}

	protected KIconAnimation createIconAnimation(KMultipartImage iconAnim) {
		// Builds a fan animation over every frame of the UI's fan image, so uiComp must already
		// exist when this runs.
		KIconAnimation iconAnimation = new KStepSwitchControlFanAnimation(this, uiComp.IMAGE_FAN, 0, uiComp.IMAGE_FAN.frameCount() - 1);
	    iconAnimation.setPaintAllMultipartFrames(true);
	    return iconAnimation;
	}
	
	protected void startIconAnimation(boolean onExpand) {
		// With custom icons the image is static and only a repaint is needed.
		if (icons != null) {
			repaint();
		}
		else if (isExpanded() || value <= minimum) {
			iconAnimation.stop();
		}
		else {
			// The last frame grows with the value, so higher values play a longer stretch of the
			// fan image; start is called only when the animation is not already running.
			iconAnimation.setFrameRange(0, Math.round(value * KFanButton.ANIMATION_FRAMES_PER_STEP));
			if (!iconAnimation.isActive()) {
				iconAnimation.start(iconAnimationDuration);
			}
		}
	}
	
	public void stopIconAnimation() {
		if (iconAnimation.isActive()) {
			iconAnimation.stop();
		}
	}

	public QPixmap getIcon() {
		if (icons == null) {
			// Without custom icons, the minimum value shows the fan image's last frame once the
			// animation has stopped; otherwise the animation's current frame is shown.
			return value == getMinimum() && !iconAnimation.isActive() ? uiComp.IMAGE_FAN.getFrame(uiComp.IMAGE_FAN.frameCount() - 1) : iconAnimation.getCurrentFrameIcon();
		}

		KMultipartImage icon = icons[getIconState()];
		// A null entry in the icon array yields no icon.
		return icon == null ? null : icon.getFrame(0);
	}
	
	int getIconState() {
		// The off value is checked first, so when off and on are equal, state 0 is returned.
		if (value == toggleOffValue) {
			return 0;
		}

		if (value == toggleOnValue) {
			return 1;
		}

		return 2;
	}

	public void setIcons(KMultipartImage offIcon, KMultipartImage onIcon, KMultipartImage intermediateIcon) {
		this.icons = new KMultipartImage[] { offIcon, onIcon, intermediateIcon };
	}

	public QRectF boundingRect() {
		return boundingRect;
	}

	public int getMinimum() {
		return minimum;
	}

	public void setMinimum(int minimum) {
		// Only the ordering against the maximum is checked; the value and the toggle values are
		// left as they are.
		if (minimum > maximum) {
			throw new IllegalArgumentException("Minimum is greater than maximum.");
		}
		this.minimum = minimum;
	}

	public int getMaximum() {
		return maximum;
	}

	public void setMaximum(int maximum) {
		// The parameter shadows the field, so this compares the current minimum with the new
		// maximum.
		if (minimum > maximum) {
			throw new IllegalArgumentException("Maximum is smaller than minimum.");
		}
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
		// Out-of-range or unchanged values are ignored and return false, so callers such as
		// updateValue can tell whether a step happened.
		if ((this.value != value) && (value >= minimum) && (value <= maximum)) {
			this.value = value;
			isValueActivated = true;
			if (startAnimation) {
				startIconAnimation(false);
			}

			// Each change restarts the ACTIVE_TIMEOUT countdown that clears isValueActivated.
			startValueActivatedTimer();
			if (fireEvent) {
				fireKChangeListeners(value);
			}

			return true;
		}

		return false;
	}

	public void setValue(int value) {
		if ((value >= minimum) && (value <= maximum)) {
			// Unlike stepping, setting the value from code fires no change listeners; it repaints
			// only when the value actually changed.
			if (setValueInternal(value, false, true)) {
				repaint();
			}
		}
		else {
			throw new IllegalArgumentException("Value is out of range.");
        }
	}
	
	void updateValueTimer() {
		// Runs on each repeat-timer tick: manual mode fires a long-press event with 1 for an
		// increase and 0 for a decrease, while automatic mode steps the value.
		if (valueTimerDirection != 0) {
			if (isManualMode()) {
				if (valueTimerActivated) {
					fireLongPressListeners(valueTimerDirection > 0 ? 1 : 0);
				}
			}
			else {
				updateValue(valueTimerDirection);
				repaint();
			}
		}
	}

	protected boolean updateValue(int valueDirection) {
		if (valueDirection > 0) {
			// The last step is shortened to land exactly on the bound: with max 10, step 3 and
			// value 9, an increase adds 1 to reach 10; at 10 the step is 0 and false is returned.
			int stepInc = step;
			if (value + step > maximum) {
				stepInc = maximum - value;
			}
			if (stepInc != 0) {
				// The icon animation starts only in automatic mode.
				return setValueInternal(value + stepInc, true, !isManualMode());
			}
		}
		else if (valueDirection < 0) {
			int stepDec = step;
			if (value - step < minimum) {
				stepDec = value - minimum;
			}
			if (stepDec != 0) {
				return setValueInternal(value - stepDec, true, !isManualMode());
			}
		}
		return false;
	}
	
	public boolean canUpdateValue(int valueDirection) {
		// Reports whether a step in that direction has room, without changing anything; direction
		// 0 always yields false.
		if (valueDirection > 0) {
			return value < maximum;
		}
		else if (valueDirection < 0) {
			return value > minimum;
		}
		return false;
	}

	public int getToggleOffValue() {
		return toggleOffValue;
	}

	public void setToggleOffValue(int offValue) {
		// Keeps minimum <= off < on, so when moving both toggle values the order of the two setter
		// calls can matter.
		if (offValue < minimum || offValue >= toggleOnValue) {
			throw new IllegalArgumentException("Value is out of range.");
		}
		if (toggleOffValue != offValue) {
			toggleOffValue = offValue;
			repaint();
		}
	}

	public int getToggleOnValue() {
		return toggleOnValue;
	}

	public void setToggleOnValue(int onValue) {
		if (onValue <= toggleOffValue || onValue > maximum) {
			throw new IllegalArgumentException("Value is out of range.");
		}
		if (toggleOnValue != onValue) {
			toggleOnValue = onValue;
			repaint();
		}
	}
	
	public int getExpandWidth() {
		return expandWidth;
	}
	
	void setCollapsed() {
		// While the mouse is still held, the collapse is postponed by re-arming the countdown; the
		// unforced call works because isExpandedClicksActivated was set when the timer was first
		// armed.
		if (isMouseLongPressed()) {
			startActivatedTimer(false);
		}
		else {
			isExpandedClicksActivated = false;
			setExpanded(false);
		}
	}
	
	void setExpanded(boolean isExpanded) {
		// Expanding sets isExpanded at once, but collapsing leaves it true until the backward
		// timeline finishes in animateExpandFinished.
		if (this.isExpanded != isExpanded) {
			if (isExpanded) {
				// The scene listener lets mousePressed collapse the control on presses outside it;
				// the scene must be a KScene.
				if (!initOnExpand) {
					initOnExpand = true;
					((KScene) scene()).addMouseListener(this);
				}
				this.isExpanded = true;
				startIconAnimation(true);
				startExpandTimer(QTimeLine.Direction.Forward);
			}
			else {
				// If the forward animation is still running, this reverses it in place instead of
				// restarting it.
				startExpandTimer(QTimeLine.Direction.Backward);
			}
		}
	}

	public boolean isValueActivated() {
		return isValueActivated;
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
	
	public void setPlusIcon(KMultipartImage plus) {
		this.plusIcon = plus;
	}

	public KMultipartImage getMinusIcon() {
		return minusIcon;
	}
	
	public void setMinusIcon(KMultipartImage minus) {
		this.minusIcon = minus;
	}

	public int getTextRightInset() {
		return uiComp.TEXT_INSET_RIGHT_STEP;
	}
	
	public void setTextBounds(QRectF bounds) {
		this.textBounds = bounds;
	}
	
	public QRectF getTextBounds() {
		return textBounds;
	}

	public void setText(String text) {
		if (text != null) {
			// Long text is cut to the UI text width, on the left in right-to-left layouts and on
			// the right otherwise; null restores the default text built by getText.
			text = getFontMetrics().elidedText(text, isRTL() ? Qt.TextElideMode.ElideLeft : Qt.TextElideMode.ElideRight, uiComp.TEXT_WIDTH);
		}

		this.text = text;
		repaint();
	}

	public String getText() {
		if (text != null) {
			return text;
		}
		// The default text is the value followed by the maximum in parentheses, for example
		// "3(10)" for value 3 and maximum 10.
		return new StringBuffer().append(value).append("(").append(maximum).append(")").toString();
	}

	public String getUnit() {
		return unit;
	}
	
	public void setUnit(String unit) {
		this.unit = unit;
	}
	
	public double getLastMovedPosition() {
		return lastMovedPosition;
	}
	
	@Override
	public void mouseMoveEvent(QGraphicsSceneMouseEvent event) {
		try {
			if (!THUMB_CAN_MOVE) {
				return;
			}
			
			if (isExpanded() && !isExpandedClicksActivated) {
				// The new left edge is the old one plus the pointer movement since the last event,
				// clamped to moveRange.
				double movedPosition = thumbBounds.x() + (event.pos().x() - event.lastPos().x());
				if (movedPosition < moveRange[0]) {
					movedPosition = moveRange[0];
				}
				else if (movedPosition > moveRange[1]) {
					movedPosition = moveRange[1];
				}
				
				if (movedPosition != lastMovedPosition) {
					// Signed offset of the thumb from half the range width: with moveRange {0,
					// 100} and the thumb at 80, the offset is 30; right-to-left layouts negate it.
					valueTimerDirection = (int) (movedPosition - ((moveRange[1] - moveRange[0]) / 2));
					if (isRTL) {
						valueTimerDirection = -valueTimerDirection;
					}
	
					// Hysteresis: stepping starts beyond half a thumb and stops only within a
					// quarter thumb, so with a thumb size of 40 it starts past 20 pixels and stops
					// at 10 or less.
					int maxDist = (valueTimerActivated ? uiComp.THUMB_SIZE / 4 : uiComp.THUMB_SIZE / 2);
					if (Math.abs(valueTimerDirection) > maxDist) {
						if (!valueTimerActivated && canUpdateValue(valueTimerDirection)) {
							valueTimerActivated = true;
							if (isManualMode()) {
								if (!valueTimer.isActive()) {
									fireRisingEdgeListeners(valueTimerDirection > 0 ? 1 : 0);
									startValueTimer();
								}
							}
							else {
								if (!valueTimer.isActive()) {
									boolean hasUpdate = updateValue(valueTimerDirection);
									// The repeat timer starts only when the immediate first step
									// actually changed the value.
									if (hasUpdate) {
										startValueTimer();
									}
								}
							}
						}
					}
					else {
						boolean isValueTimerActivated = valueTimerActivated;
						valueTimerActivated = false;
						if (isManualMode()) {
							// As in releasedLong, a single-shot timer that is still pending means
							// no long-press event went out, so the end of the drag is reported as
							// a short release.
							boolean firesShortRelease = valueTimer.isActive();
							stopValueTimer();
							if (isValueTimerActivated) {
								if (firesShortRelease) {
									fireReleasedShortListeners(valueTimerDirection > 0 ? 1 : 0);
								}
								else {
									fireReleasedLongListeners(valueTimerDirection > 0 ? 1 : 0);
								}
							}
						}
						else {
							stopValueTimer();
						}
						valueTimerDirection = 0;
					}
					
					lastMovedPosition = movedPosition;
					thumbBounds.moveLeft(movedPosition);
					repaint();
				}
			}
			
			KUtils.refQObject(event);
		}
		catch (Throwable e) {
			Logger.error("Exception in mouseMoveEvent: "+this, e);
			if (KUtils.isDebugOn()) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void mousePressEvent(QGraphicsSceneMouseEvent event) {
		try {
			// Each press while expanded re-arms a collapse countdown that is already active.
			startActivatedTimer(false);
			QPointF pos = event.pos();
			double xx = pos.x();
			double yy = pos.y();
			
			// While collapsed, presses outside collapsedBounds are handed back to the parent item
			// and only focus this control.
			if (!isExpanded() && collapsedBounds != null && !collapsedBounds.contains(xx, yy)) {
				// The parent will take care of these events.
				event.ignore();
				setFocused(true);
				return;
			}
			
			// These flags stay set until the next press and decide how every later callback
			// reacts; all three bounds must be set before a press reaches this point.
			isThumbBoundsClick = thumbBounds.contains(xx, yy);
			isMinusBoundsClick = minusBounds.contains(xx, yy);
			isPlusBoundsClick = plusBounds.contains(xx, yy);
				
			if (isThumbBoundsClick || isMinusBoundsClick || isPlusBoundsClick) {
				// Only presses on one of the three regions are handed to the superclass handler.
				super.mousePressEvent(event);
			}
			else {
				// Let the scene click.
				setFocused(true);
			}
			KUtils.refQObject(event);
		}
		catch (Throwable e) {
			Logger.error("Exception in mousePressEvent: "+this, e);
			if (KUtils.isDebugOn()) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void mouseReleaseEvent(QGraphicsSceneMouseEvent event) {
		try {
			if (isThumbBoundsClick || isMinusBoundsClick || isPlusBoundsClick) {
				super.mouseReleaseEvent(event);
			}
			else {
				// A release whose press hit no region is not forwarded; triggerLongPress(false) is
				// called instead.
				triggerLongPress(false);
			}
			KUtils.refQObject(event);
		}
		catch (Throwable e) {
			Logger.error("Exception in mouseReleaseEvent: "+this, e);
			if (KUtils.isDebugOn()) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public final void mousePressed(KMouseEvent e) {
		// Receives scene presses once registered in setExpanded; a press outside this item's scene
		// bounds collapses it.
		if (isExpanded && !sceneBoundingRect().contains(e.x, e.y)) {
			setExpanded(false);
		}
	}

	@Override
	public final void mouseReleased(KMouseEvent e) {
	}
	
	/* ================================================================================================ */
	// Private methods.
	
	private void startExpandTimer(QTimeLine.Direction direction) {
		if (expandTimer == null) {
			// Created on first use and then reused, so its signals are connected only once.
			expandTimer = new QTimeLine(EXPAND_DURATION);
			expandTimer.setFrameRange(EXPAND_FRAMES_START, EXPAND_FRAMES_END);
			expandTimer.setEasingCurve(new QEasingCurve(KUtils.getQEasingCurve(EXPAND_CURVE)));
			expandTimer.frameChanged.connect(this, "animateExpand(int)");
			expandTimer.finished.connect(this, "animateExpandFinished()");
		}
		
		expandTimer.setDirection(direction);
		// A running timeline only changes direction, so a quick expand followed by a collapse
		// reverses smoothly.
		if (QTimeLine.State.NotRunning.equals(expandTimer.state())) {
			expandTimer.start();
		}
	}

	private void startValueActivatedTimer() {
		if (valueActivatedTimer == null) {
			valueActivatedTimer = new QTimer();
			valueActivatedTimer.setSingleShot(true);
			// Single-shot and restarted on each value change, so isValueActivated clears
			// ACTIVE_TIMEOUT ms after the last change.
			valueActivatedTimer.setInterval(ACTIVE_TIMEOUT);
			valueActivatedTimer.timeout.connect(this, "setValueInactive()");
		}
		valueActivatedTimer.start();
	}

	void startActivatedTimer(boolean force) {
		if (isExpanded()) { // Only the expand steps will timeout.
			// Forced calls come from releases; unforced calls, from presses and setCollapsed, only
			// re-arm a countdown that is already activated.
			if (force || isExpandedClicksActivated) {
				if (expandedClicksActivatedTimer == null) {
					expandedClicksActivatedTimer = new QTimer();
					expandedClicksActivatedTimer.setSingleShot(true);
					expandedClicksActivatedTimer.setInterval(COLLAPSE_TIMEOUT);
					expandedClicksActivatedTimer.timeout.connect(this, "setCollapsed()");
				}
				expandedClicksActivatedTimer.start();
				isExpandedClicksActivated = true;
				if (THUMB_CAN_MOVE) {
					boolean isValueChanged = valueTimerDirection != 0 && valueTimerActivated;
					if (!isValueChanged) {
        				// When no drag step is active, the thumb returns to the UI's rest
        				// position.
        				thumbBounds.setLeft(uiComp.THUMB_POSITION_X);
        				repaint();
					}
				}
			}
		}
	}
	
	private void startValueTimer() {
		if (!initValueTimer) {
			initValueTimer = true;
			valueTimer.timeout.connect(this, "updateValueTimer()");
		}
		valueTimer.start();
	}
	
	private void stopValueTimer() {
		// Before the first start there is no connection and nothing to stop.
		if (initValueTimer) {
			valueTimer.stop();
		}
	}
	
	void animateExpand(int value) {
		expandWidth = value;
		repaint();
	}
	
	void animateExpandFinished() {
		if (expandTimer != null) {
			// Only the end of a backward run marks the control collapsed, after which
			// startIconAnimation may run the fan because the control no longer counts as expanded.
			if (QTimeLine.Direction.Backward.equals(expandTimer.direction())) {
				isExpanded = false;
				startIconAnimation(true);
			}
			else {
				// Animation finished on expand.
				isExpanded = true;
			}
		}
		repaint();
	}
	
	void setValueInactive() {
		if (isValueActivated) {
			isValueActivated = false;
			repaint();
		}
	}

    protected void release() {
		// Each Qt object is disposed and its field cleared, so a second call skips it.
		if (expandTimer != null) {
			expandTimer.dispose();
			expandTimer = null;
		}
		if (expandedClicksActivatedTimer != null) {
			expandedClicksActivatedTimer.dispose();
			expandedClicksActivatedTimer = null;
		}
		if (valueActivatedTimer != null) {
			valueActivatedTimer.dispose();
			valueActivatedTimer = null;
		}
		if (valueTimer != null) {
			valueTimer.dispose();
			valueTimer = null;
		}
		if (iconAnimation != null) {
			iconAnimation.dispose();
			iconAnimation = null;
		}
		// The scene may still deliver presses to this control; it must not try to collapse.
		isExpanded = false;
		super.release();
	}
}
