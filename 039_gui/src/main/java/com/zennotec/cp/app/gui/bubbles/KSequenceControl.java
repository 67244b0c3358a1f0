package com.zennotec.cp.app.gui.bubbles;

import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KIconAnimation;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.bubbles.ui.KSequenceControlUI;
import com.zennotec.cp.app.gui.control.KSequenceButton;
import com.trolltech.qt.QSignalEmitter;
import com.trolltech.qt.QtJambiObject;
import com.trolltech.qt.core.QEasingCurve;
import com.trolltech.qt.core.QEvent;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QTimeLine;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;
import com.trolltech.qt.gui.QPixmap;

/**
 * The KSequenceControl is used for sequence related actions (off, play, pause). It can also be used to
 * provide on/off capabilities.
 */
public class KSequenceControl extends KSceneControl {
    private static final int START_FRAME = 2;
    private KSequenceControlUI uiComp;
    QRectF leftBounds;
    private QRectF rightBounds;
    private boolean isStateClick;
    private boolean isPlayClick;

    private boolean pauseEnabled;

    // Expand/collapse properties
    private boolean isExpanded;
    private QTimeLine expandTimer;
    private int expandValue;

    // Data properties
    private int state;
    private String text;

    // UI properties
    private boolean showTextFeedback;
    private KIconAnimation iconAnimation;
    private QPixmap pauseIcon;
    private QPixmap pauseDisabledIcon;
    private QPixmap playIcon;
    private QPixmap activePausedIcon;
    private boolean disabledIconAnimation;
    private int animationDuration;
    private int currentIconAnimationFrame;

    public final static int STATE_ACTIVED = 2;
    public final static int STATE_DEACTIVATED = 4;
    public final static int STATE_PAUSED = 8;

    private boolean isActionClick;

    /**
     * Constructor.
     */
    public KSequenceControl() {
        super();
        setAutoRepaint(false);
        pauseEnabled = true;
        showTextFeedback = true;
        currentIconAnimationFrame = START_FRAME;
        iconAnimation = createIconAnimation();
        iconAnimation.setKComponent(this);

        setKActionListener(new KActionAdapter() {
            // Marks that a long press began during a saving state. The matching releasedLong is
            // then swallowed so it does not trigger an action.
            private boolean inSavingState;

            public void risingEdge(KAction action) {
                if (isManualMode()) {
                    fireRisingEdgeListeners(5);
                } else if (isActivateOnRisingEdge() && !isSavingState()) {
                    doAction(action);
                }
                repaint();
            }

            public void releasedShort(KAction action) {
                if (isManualMode()) {
                    fireReleasedShortListeners(getActionType());
                } else if (!isActivateOnRisingEdge() && !isSavingState()) {
                    doAction(action);
                }
            }

            public void releasedLong(KAction action) {
                if (inSavingState) {
                    inSavingState = false;
                    return;
                }
                if (isManualMode()) {
                    fireReleasedLongListeners(5);
                } else if (!isSavingState())
                    doAction(action);
            }

            public void longPress(KAction action) {
                fireLongPressListeners(5);
                inSavingState = isSavingState();
            }
        });
    }

    /**
     * Maps the pressed area to the action code sent to listeners in manual mode. It must stay in
     * step with doAction. It returns -1 when a click does nothing, for example on the play button
     * while pause is disabled.
     */
    public int getActionType() {
        if (isExpanded) {
            if (isStateClick) {
                return 3;
            } else if (isPlayClick && pauseEnabled) {
                // If toggle
                return (state == STATE_ACTIVED) ? 5 : 2;

            }
        } else if (isStateClick) {
            return 2;
        }
        return -1;
    }

    /**
     * Left button while expanded stops the sequence and collapses the control. Right button
     * toggles between play and pause. Left button while collapsed starts the sequence and expands
     * the control.
     */
    private void doAction(KAction action) {
        if (isExpanded) {
            if (isStateClick) {
                state = STATE_DEACTIVATED;
                fireKChangeListeners(state);
                stopIconAnimation();
                setExpanded(false);
                stopConfirmation();
            } else if (isPlayClick && pauseEnabled) {
                state = (state == STATE_ACTIVED) ? STATE_PAUSED : STATE_ACTIVED;
                fireKChangeListeners(state);
                repaint();
                startIconAnimation();
                stopConfirmation();
            }
        } else if (isStateClick) {
            state = STATE_ACTIVED;
            fireKChangeListeners(state);
            setExpanded(true);
            stopConfirmation();
        }
    }

    /**
     * Returns the state of the KSequenceControl.
     *
     * @return the current state of this KSequenceControl
     */
    public int getState() {
        return state;
    }

    /**
     * Sets the state of the KSequenceControl. A paused state is ignored while pause is disabled.
     *
     * @param state The state to set
     */
    public void setState(int state) {
        if (this.state != state) {
            // Pause requests are dropped while pause is disabled. The state is left unchanged and
            // no repaint happens.
            if (!pauseEnabled && state == STATE_PAUSED)
                return;
            this.state = state;
            // Setting the state programmatically does not notify KChange listeners, unlike
            // doAction.
            if (state == STATE_DEACTIVATED) {
                stopIconAnimation();
                setExpanded(false);
                stopConfirmation();
            } else if (state == STATE_ACTIVED) {
                setExpanded(true);
                repaint();
                startIconAnimation();
                stopConfirmation();
            } else {
                setExpanded(true);
                repaint();
                stopIconAnimation();
                stopConfirmation();
            }
        }
    }

    /**
     * Returns true if the state is STATE_ACTIVED.
     *
     * @return true if the current state is STATE_ACTIVED; false otherwise.
     */
    public boolean isActiveState() {
        return state == STATE_ACTIVED;
    }

    public void setActiveState(boolean activeState) {
        setState(activeState ? STATE_ACTIVED : STATE_DEACTIVATED);
    }

    /**
     * Returns the text associated with this KSequenceControl.
     *
     * @return the text associated with this KSequenceControl.
     */
    public String getText() {
        return text;
    }

    /**
     * Sets the text associated with this KSequenceControl.
     *
     * @param text The text to set.
     */
    public void setText(String text) {
        if (text != null && !text.equals(this.text)) {
            this.text = text;
            repaint();
        }
    }

    /**
     * Returns true if the KSequenceControl has a text feedback area.
     *
     * @return true if this KSequenceControl is has a text feedback area; false otherwise.
     */
    public boolean isShowTextFeedback() {
        return showTextFeedback;
    }

    /**
     * Sets the flag to indicate whether or not this KSequenceControl has a text feedback area.
     *
     * @param showTextFeedback The flag to set.
     */
    public void setShowTextFeedback(boolean showTextFeedback) {
        if (this.showTextFeedback != showTextFeedback) {
            this.showTextFeedback = showTextFeedback;
            repaint();
        }
    }

    /**
     * Returns true if the pause button is enabled.
     *
     * @return true if the pause button is enabled; false otherwise.
     */
    public boolean isPauseEnabled() {
        return pauseEnabled;
    }

    /**
     * Sets the flag to indicate whether or not the pause button is enabled.
     *
     * @param pauseEnabled The flag to set.
     */
    public void setPauseEnabled(boolean pauseEnabled) {
        this.pauseEnabled = pauseEnabled;
    }

    /**
     * Gets the icon that is displayed when this KSequenceControl is in play mode.
     *
     * @return the icon that is displayed when this KSequenceControl is in play mode.
     */
    public QPixmap getPlayIcon() {
        return playIcon;
    }

    /**
     * Sets the icon to display when this KSequenceControl is in play mode.
     *
     * @param pixmap The pixmap to use for the play icon.
     */
    public void setPlayIcon(QPixmap pixmap) {
        this.playIcon = pixmap;
    }

    /**
     * Gets the icon that is displayed when this KSequenceControl is in pause mode.
     *
     * @return the icon that is displayed when this KSequenceControl is in pause mode.
     */
    public QPixmap getPauseIcon() {
        return pauseIcon;
    }

    /**
     * Sets the icon to display when this KSequenceControl is in pause mode.
     *
     * @param pixmap The pixmap to use for the pause icon.
     */
    public void setPauseIcon(QPixmap pixmap) {
        this.pauseIcon = pixmap;
    }

    /**
     * Gets the icon that is displayed when this KSequenecControl's pause mode is disabled.
     *
     * @return the icon that is displayed when the KSequenceControl's pause mode is disabled.
     */
    public QPixmap getPauseDisabledIcon() {
        return pauseDisabledIcon;
    }

    /**
     * Sets the icon to display when this KSequenceControl's pause mode is disabled.
     *
     * @param pixmap The pixmap to use for the pause disabled icon.
     */
    public void setPauseDisabledIcon(QPixmap pixmap) {
        this.pauseDisabledIcon = pixmap;
    }

    /**
     * Sets the icon for the active paused state.
     *
     * @param pixmap The pixmap to set.
     */
    public void setActivePausedIcon(QPixmap pixmap) {
        this.activePausedIcon = pixmap;
    }

    /**
     * Gets the icon for the active paused state.
     *
     * @return the icon for the active paused state.
     */
    public QPixmap getActivePausedIcon() {
        return activePausedIcon;
    }

    /**
     * Changes the active icon and specifies whether the secondary icon should be animated.
     *
     * @param activeIcon The new active icon.
     * @param animatedIcon Set to true if the secondary icon can be animated.
     */
    public void setActiveIcon(QPixmap activeIcon, boolean animatedIcon) {
        super.setActiveIcon(activeIcon);
        disabledIconAnimation = !animatedIcon;
    }

    /**
     * Sets the active icon.
     *
     * @param pixmap The pixmap to use for the main icon when the component is active.
     */
    public void setActiveIcon(QPixmap pixmap) {
        super.setActiveIcon(pixmap);
        disabledIconAnimation = true;
    }

    /**
     * Returns true if the secondary icon should not be animated.
     *
     * @return true if the secondary icon should not be animated; false if it can be animated.
     */
    public boolean isDisabledIconAnimation() {
        return disabledIconAnimation;
    }

    /**
     * Returns the value of the expand animation.
     *
     * @return the value of the expand animation.
     */
    public int getExpandValue() {
        return expandValue;
    }

    /**
     * Expanding sets isExpanded at once so clicks hit the right button during the animation.
     * Collapsing clears it only in animateExpandFinished, once the backward run ends.
     */
    private void setExpanded(boolean isExpanded) {
        if (this.isExpanded != isExpanded || (isExpanded && isCollapsing())) {
            if (isExpanded) {
                this.isExpanded = true;
                stopConfirmation();
                startExpandTimer(QTimeLine.Direction.Forward);
            } else {
                startExpandTimer(QTimeLine.Direction.Backward);
            }
        }
    }

    private void startExpandTimer(QTimeLine.Direction direction) {
        if (expandTimer == null) {
            // The timeline is created lazily and reused. Frames 0 to 100 become expandValue, which
            // the painter reads.
            expandTimer = new QTimeLine(KStepSwitchControl.EXPAND_DURATION);
            expandTimer.setFrameRange(0, 100);
            expandTimer.setEasingCurve(new QEasingCurve(KUtils.getQEasingCurve(KStepSwitchControl.EXPAND_CURVE)));
            expandTimer.frameChanged.connect(this, "animateExpand(int)");
            expandTimer.finished.connect(this, "animateExpandFinished()");
        }
        expandTimer.setDirection(direction);
        // Without a text feedback area there is nothing to animate, so the control jumps to the
        // end value and finishes at once.
        if (!showTextFeedback) {
            if (QTimeLine.Direction.Forward.equals(direction)) {
                animateExpand(100);
            } else {
                animateExpand(0);
            }
            animateExpandFinished();
            return;
        }

        // If the timeline is already running, only its direction is changed above, so a collapse
        // started mid-expand reverses from the current frame.
        if (QTimeLine.State.NotRunning.equals(expandTimer.state())) {
            expandTimer.start();
        }
    }

    /**
     * Returns true if this KSequenceContol is currently collapsing.
     *
     * @return true if this KSequenceContol is currently collapsing; false otherwise.
     */
    public boolean isCollapsing() {
        return expandTimer != null && QTimeLine.State.Running.equals(expandTimer.state())
                && QTimeLine.Direction.Backward.equals(expandTimer.direction());
    }

    @SuppressWarnings("unused")
    void animateExpand(int value) {
        expandValue = value;
        repaint();
    }

    @SuppressWarnings("unused")
    void animateExpandFinished() {
        // Direction decides the final state, so a reversed run ends in whichever state it was last
        // heading toward.
        if (QTimeLine.Direction.Backward.equals(expandTimer.direction())) {
            isExpanded = false;
        } else {
            isExpanded = true;
        }
        repaint();
        if (isExpanded) {
            startIconAnimation();
        } else {
            stopIconAnimation();
        }
    }

    /**
     * Returns true if this KSequenceControl is currently expanded.
     *
     * @return true if this KSequenceControl is currently expanded; false otherwise.
     */
    public boolean isExpanded() {
        return isExpanded;
    }

    protected KIconAnimation createIconAnimation() {
        // Total duration is the frame count times KSequenceButton.ANIM_INTERVAL. For example, 12
        // frames at an interval of 50 gives 600. This runs from the constructor before
        // getComponentUI is called in this class, so uiComp is not yet set here and the icon is
        // read through the UI class field.
        animationDuration = uiComp.SEQUENCE_ANIM_ICON.frameCount() * KSequenceButton.ANIM_INTERVAL;
        KIconAnimation iconAnimation = new KIconAnimation(uiComp.SEQUENCE_ANIM_ICON, START_FRAME,
                -(uiComp.SEQUENCE_ANIM_ICON.frameCount() + START_FRAME)) {
            @Override
            public QRectF getIconBounds() {
                // The animation paints inside the left button bounds, so setButtonsBounds must be
                // called before the animation paints.
                return leftBounds;
            }

            @Override
            public boolean isEnabled() {
                return true;
            }
        };
        iconAnimation.setPaintAllMultipartFrames(true);
        return iconAnimation;
    }

    /**
     * Returns true only when the animation is running or already active, which happens only in
     * STATE_ACTIVED with animation allowed. In any other state the animation is also stopped.
     */
    private boolean startIconAnimation() {
        if (disabledIconAnimation) {
            return false;
        }
        if (state == STATE_ACTIVED) {
            if (!iconAnimation.isActive()) {
                // Resumes from the frame saved by stopIconAnimation: START_FRAME at construction,
                // the frame before the pause point after a pause, otherwise 0.
                iconAnimation.resetCurrentFrame(currentIconAnimationFrame);
                iconAnimation.start(animationDuration);
            }
            return true;
        } else {
            iconAnimation.stop();
            return false;
        }
    }

    /**
     * Interrupts icon animation.
     */
    public void stopIconAnimation() {
        // When pausing, the frame before the current one is kept so playing again resumes near the
        // same spot. For example, current frame 7 gives a stored frame of 6. The stored frame is
        // clamped at 0.
        if (state == STATE_PAUSED) {
            currentIconAnimationFrame = iconAnimation.getCurrentFrame() - 1;
            if (currentIconAnimationFrame < 0) {
                currentIconAnimationFrame = 0;
            }
        } else {
            currentIconAnimationFrame = 0;
        }
        if (iconAnimation.isActive()) {
            iconAnimation.stop();
        }
    }

    /**
     * Gets the current icon animation frame.
     *
     * @return the current icon animation frame.
     */
    public int getCurrentIconAnimationFrame() {
        // Reports the stored frame as one-based, matching the minus one applied when saving in
        // stopIconAnimation.
        return currentIconAnimationFrame + 1;
    }

    /**
     * Return the icon animation associated with this control.
     *
     * @return the icon animation associated with this control.
     */
    public KIconAnimation getIconAnimation() {
        return iconAnimation;
    }

    /**
     * Sets the bounds of this KSequenceControl's left and right buttons for click positioning.
     *
     * @param leftBounds The left button bounds to set.
     * @param rightBounds The right button bounds to set.
     */
    public void setButtonsBounds(QRectF leftBounds, QRectF rightBounds) {
        this.leftBounds = leftBounds;
        this.rightBounds = rightBounds;
    }

    public void mousePressEvent(QGraphicsSceneMouseEvent event) {
        try {
            // Presses during a saving state clear isActionClick, so the matching release does
            // nothing.
            if (isSavingState()) {
                isActionClick = false;
                return;
            }

            QPointF pos = event.pos(); // local coords
            double xx = pos.x();
            double yy = pos.y();
            isActionClick = true;
            // Each press recomputes which button was hit. The release handlers rely on these flags
            // through getActionType and doAction.
            isStateClick = leftBounds.contains(xx, yy);
            isPlayClick = false;
            // The right button counts only while expanded. A press outside both buttons sets focus
            // but is not treated as an action, so the following release is ignored.
            if (isExpanded) {
                isPlayClick = rightBounds.contains(xx, yy);
                if (!isStateClick && !isPlayClick) {
                    isActionClick = false;
                    setFocused(true);
                    return;
                }
            } else if (!isStateClick) {
                // When collapsed, presses outside the left button are ignored so the scene can
                // pass them on.
                event.ignore();
                setFocused(true);
                return;
            }
            super.mousePressEvent(event);
            KUtils.refQObject(event);
        } catch (Throwable e) {
            Logger.error("Exception in mousePressEvent: " + this, e);
            if (KUtils.isDebugOn()) {
                e.printStackTrace();
            }
        }
    }

    public void mouseReleaseEvent(QGraphicsSceneMouseEvent event) {
        try {
            if (isSavingState()) {
                resetMousePress();
                return;
            }
            if (isActionClick) {
                super.mouseReleaseEvent(event);
                KUtils.refQObject(event);
            }
        } catch (Throwable e) {
            Logger.error("Exception in mouseReleaseEvent: " + this, e);
            if (KUtils.isDebugOn()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true if the clicked button is the left (state) button.
     *
     * @return true if the clicked button is the left (state) button; false otherwise.
     */
    public boolean isStateClick() {
        return isStateClick;
    }

    public KComponentUI getComponentUI() {
        if (uiComp == null) {
            uiComp = new KSequenceControlUI();
        }
        return uiComp;
    }

    /**
     * Both the animation and the timeline are disposed and cleared before the parent releases its
     * own resources.
     */
    protected void release() {
        if (iconAnimation != null) {
            iconAnimation.dispose();
            iconAnimation = null;
        }
        if (expandTimer != null) {
            expandTimer.dispose();
            expandTimer = null;
        }
        super.release();
    }
}
