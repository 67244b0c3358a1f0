/*
 * Shows a KExpandable component as a dialog and animates it growing open and shrinking closed with
 * a QTimeLine. The constructor wires the timeline's frames to a vertical or horizontal step method
 * and its end to animateComponentFinished. expandComponent records the scene limit, shows a
 * screenshot with fog and shows the dialog. The show hooks move the component out of its parent
 * into the dialog and run the timeline forward. The hide hooks move it back to its parent at the
 * dialog's scene position and run the timeline backward. Once fully open, a single-shot timer
 * closes it after inactivity, and a press on the fog closes it too.
 */
package com.zennotec.cp.app.gui.dialogs;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KMouseEvent;
import com.zennotec.cp.app.gui.basic.KMouseListener;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.trolltech.qt.QSignalEmitter;
import com.trolltech.qt.QtJambiObject;
import com.trolltech.qt.core.QEasingCurve;
import com.trolltech.qt.core.QObject;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QTimeLine;
import com.trolltech.qt.core.QTimer;
import com.trolltech.qt.gui.QApplication;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QGraphicsItem;

public class ExpandableDialog
    extends KDialog
    implements KMouseListener {
    public static final int DIRECTION_VERTICAL = 0;
    public static final int DIRECTION_HORIZONTAL = 1;

    /**
     * The animation timing values are read from system properties, with these defaults: 500 ms
     * expand, 500 ms close, curve 0, 10 ms frame interval and 10000 ms auto-hide.
     */
    static final int ANIM_EXPAND_DURATION = Integer.getInteger("bje.cp.cf.expand.duration", 500);
    static final int ANIM_CLOSE_DURATION = Integer.getInteger("bje.cp.cf.close.duration", 500);
    static final int ANIM_CURVE = Integer.getInteger("bje.cp.cf.expand.curve", 0);
    static int ANIM_INTERVAL_UPDATE = Integer.getInteger("bje.cp.cf.expand.intupdate", 10);
    static final int AUTO_HIDE_TIMEOUT = Integer.getInteger("bje.cp.cf.autohide.timeout", 10000);
    // Animation measure parameters
    private boolean animMeasure = Boolean.getBoolean("bje.cp.cf.expand.measure");
    /**
     * When set together with measuring, each start, step and stop is printed, along with stack
     * traces for out-of-order calls.
     */
    private boolean animMeasureDebug = Boolean.getBoolean("bje.cp.cf.expand.measure.debug");

    /**
     * The extra room around the component is 4 on 9-inch screens and 6 otherwise. It is added to
     * both width and height.
     */
    private final int DIALOG_EXTRA_SIZE = ((KUtils.is9Inch()) ? 2 : 3) * 2;

    private QPointF dialogPosition;
    private KComponent component;
    private KExpandable expandable;
    private KComponent parent;
    private double zvalue;
    private QRectF bounds;
    /**
     * The scene coordinate that the dialog's far edge must not pass while growing. It is set by
     * expandComponent.
     */
    private int maxSceneValue;
    private QTimeLine animTimer;
    private QTimer hideTimer;

    /**
     * Throws IllegalArgumentException unless the component implements KExpandable. The direction
     * decides which step method receives the timeline's frames: DIRECTION_VERTICAL, or any other
     * value for horizontal.
     */
    public ExpandableDialog(KComponent component, int direction) {
        if(!(component instanceof KExpandable)) {
            throw new IllegalArgumentException("component is not expandable");
        }
        this.component = component;
        this.expandable = (KExpandable) component;
        this.dialogPosition = component.scenePos();

        setBackgroundBrush(QBrush.NoBrush);
        setShowFogAfterDialog(true);

        animTimer = new QTimeLine();
        animTimer.setUpdateInterval(ANIM_INTERVAL_UPDATE);
        animTimer.setEasingCurve(new QEasingCurve(KUtils.getQEasingCurve(ANIM_CURVE)));
        if(direction == DIRECTION_VERTICAL) {
            animTimer.frameChanged.connect(this, "animateComponentVertical(int)");
        } else {
            animTimer.frameChanged.connect(this, "animateComponentHorizontal(int)");
        }
        animTimer.finished.connect(this, "animateComponentFinished()");
    }

    @Override
    protected void prepareShowAnimation() {
        // The original parent, z value and bounds are saved so the close path can return the
        // component and cap its position.
        this.parent = this.component.getParent();
        this.zvalue = component.zValue();
        this.bounds = this.component.getBounds();

        setSize(this.component.getWidth() + DIALOG_EXTRA_SIZE, this.component.getHeight() + DIALOG_EXTRA_SIZE);
        add(this.component);
        this.component.setPosition(0, 0);

        expandable.handleComponentOpening();
    }

    @Override
    protected void performShowAnimation() {
        if(animTimer == null) {
            return;
        }
        // Frames run from 0 up to the expandable's maximum. Each frame number is passed to
        // animateComponent.
        animTimer.setFrameRange(0, expandable.getMaxAnimationFrames());
        animTimer.setDirection(QTimeLine.Direction.Forward);
        animTimer.setDuration(ANIM_EXPAND_DURATION);
        animTimer.start();
        if(animMeasure) {
            measureAnimStarted();
        }
    }

    @Override
    protected void prepareHideAnimation() {
        // Before the backward animation starts, the component is reparented to its parent at the
        // same scene point with z 25. This lets it shrink visibly above its siblings.
        // handleComponentClosed restores the saved z.
        KUtils.getScene().hideScreenShot();
        expandable.handleComponentClosing();
        QPointF point = scenePos();
        // move the component back to its parent at the dialog's scene position
        parent.add(this.component);
        this.component.setZValue(25.0d);
        this.component.setPos(parent.mapFromScene(point));
    }

    @Override
    protected void performHideAnimation() {
        if(animTimer == null) {
            return;
        }
        // The frame range set when showing is kept, so closing replays the same frames in reverse.
        animTimer.setDirection(QTimeLine.Direction.Backward);
        animTimer.setDuration(ANIM_CLOSE_DURATION);
        animTimer.start();
        if(animMeasure) {
            measureAnimStarted();
        }
    }

    private void setWidthExtra(double width) {
        super.setWidth(width + DIALOG_EXTRA_SIZE);
    }

    private void setHeightExtra(double height) {
        super.setHeight(height + DIALOG_EXTRA_SIZE);
    }

    public QPointF getDialogPosition() {
        return dialogPosition;
    }

    @Override
    protected KMouseListener getFogMouseListener() {
        return this;
    }

    public void mousePressed(KMouseEvent event) {
        closeComponent();
    }

    public void mouseReleased(KMouseEvent event) {
        // not used
    }

    /**
     * For growth, the dialog is enlarged first and moved up if its bottom would pass
     * maxSceneValue. For example, y 400, new height 140 and limit 480 give a y of 340. For
     * shrinking, the component moves down by the lost height but never past its original y. For
     * example, with y 0, shrinking from 140 to 120 gives y 20, which is capped at bounds.y if that
     * is smaller.
     */
    void animateComponentVertical(int value) {
        int oldHeight = (int) this.component.getHeight();
        int newHeight = expandable.animateComponent(value);

        if(newHeight > oldHeight) {
            setHeightExtra(newHeight);
            if((y() + newHeight) > maxSceneValue) {
                setPositionY(maxSceneValue - newHeight);
            }
        } else if(oldHeight > newHeight) {
            double y = this.component.y() + oldHeight - newHeight;
            this.component.setPositionY((y > this.bounds.y()) ? this.bounds.y() : y);
        }

        if(oldHeight != newHeight) {
            this.component.setHeight(newHeight);
        }
        if(animMeasure) {
            measureAnimStep();
        }
    }

    /**
     * Horizontal twin of the vertical step. Growth widens the dialog and pulls it left so that x
     * plus the width stays within maxSceneValue. Shrinking moves the component right by the lost
     * width, capped at its original x.
     */
    void animateComponentHorizontal(int value) {
        int oldWidth = (int) this.component.getWidth();
        int newWidth = expandable.animateComponent(value);

        if(newWidth > oldWidth) {
            setWidthExtra(newWidth);
            if((x() + newWidth) > maxSceneValue) {
                setPositionX(maxSceneValue - newWidth);
            }
        } else if(oldWidth > newWidth) {
            double x = this.component.x() + oldWidth - newWidth;
            this.component.setPositionX((x > this.bounds.x()) ? this.bounds.x() : x);
        }

        if(oldWidth != newWidth) {
            this.component.setWidth(newWidth);
        }
        if(animMeasure) {
            measureAnimStep();
        }
    }

    void animateComponentFinished() {
        QTimeLine.Direction direction = animTimer.direction();
        if(this.animMeasure) {
            measureAnimFinished(direction, animTimer.duration());
        }
        // The timeline's direction tells which animation ended. Forward means opened, and anything
        // else means closed.
        if(QTimeLine.Direction.Forward.equals(direction)) {
            handleComponentOpened();
        } else {
            handleComponentClosed();
        }
    }

    public void expandComponent(int maxSceneValue) {
        this.maxSceneValue = maxSceneValue;
        KUtils.getScene().showScreenShot(this, getFogColor());
        // The first argument is true only when called from a thread other than the QApplication's
        // thread.
        showDialog(QApplication.instance().thread() != Thread.currentThread(), false); // QApplication must exist
    }

    public void closeComponent() {
        if(hideTimer != null) {
            hideTimer.stop();
        }
        // a closing animation already running is left to finish
        if(animTimer != null) {
            // The check reads the direction, not the running state, so a timeline whose last run
            // went backward also returns here without hiding. A forward expansion in progress is
            // stopped before hiding.
            if(QTimeLine.Direction.Backward.equals(animTimer.direction())) {
                return;
            }
            animTimer.stop();
        }
        hideDialog();
    }

    private void handleComponentOpened() {
        // The timer is created on the first full open and reused afterwards. It fires
        // closeComponent once after AUTO_HIDE_TIMEOUT ms.
        if(hideTimer == null) {
            hideTimer = new QTimer();
            hideTimer.setSingleShot(true);
            hideTimer.setInterval(AUTO_HIDE_TIMEOUT);
            hideTimer.timeout.connect(this, "closeComponent()");
        }
        hideTimer.start();
        expandable.handleComponentOpened();
    }

    private void handleComponentClosed() {
        expandable.handleComponentClosed();
        component.setZValue(zvalue);
    }

    public void resetInactivityTimer() {
        // Restarts the countdown only while it is running, so a timer stopped by
        // stopInactivityTimer stays stopped.
        if(hideTimer != null && hideTimer.isActive()) {
            hideTimer.stop();
            hideTimer.start();
        }
    }

    public void stopInactivityTimer() {
        if(hideTimer != null) {
            hideTimer.stop();
        }
    }

    public void startInactivityTimer() {
        if(hideTimer != null) {
            hideTimer.start();
        }
    }

    public boolean isAnimationRunning() {
        return animTimer != null && QTimeLine.State.Running.equals(animTimer.state());
    }

    @Override
    public void release() {
        // The screenshot is removed only if the dialog is still shown. Then the references are
        // dropped and both timers are disposed before the base class releases.
        if(isShown()) {
            KUtils.getScene().hideScreenShot();
        }
        this.dialogPosition = null;
        this.component = null;
        this.expandable = null;
        this.parent = null;
        this.bounds = null;
        if(animTimer != null) {
            animTimer.dispose();
            animTimer = null;
        }
        if(hideTimer != null) {
            hideTimer.dispose();
            hideTimer = null;
        }
        super.release();
    }


    // Animation measure handling
    private int animFrames = 0;
    /**
     * -1 marks that no measured animation is in progress. Step and finish calls do nothing while
     * it holds.
     */
    private long animStart = -1L;

    // animation measure methods
    /**
     * This method resets the frame counter and stores the animation start time.
     */
    private void measureAnimStarted() {
        if(this.animMeasureDebug) {
            System.out.println("[MEASURE][Expandable-" + component.toString() + "] START frames:" + animFrames);
            if(this.animStart != -1L) {
                Exception e = new IllegalStateException("already started!");
                e.printStackTrace();
            }
        }
        this.animFrames = 0;
        this.animStart = System.currentTimeMillis();
    }


    /**
     * This method increases the animation step number.
     */
    private void measureAnimStep() {
        if(this.animStart == -1L) {
            if(this.animMeasureDebug) {
                Exception e = new IllegalStateException("already stopped!");
                e.printStackTrace();
            }
            return;
        }
        this.animFrames++;

        if(this.animMeasureDebug) {
            System.out.println("[MEASURE][Expandable-" + component.toString() + "] STEP frames:" + animFrames);
        }
    }


    /**
     * This method computes the time spent since the animation started
     * and prints the number of steps and the resulting frame rate.
     */
    private void measureAnimFinished(QTimeLine.Direction direction, int duration) {
        if(this.animMeasureDebug) {
            System.out.println("[MEASURE][Expandable-" + component.toString() + "] STOP frames:" + animFrames);
        }
        if(this.animStart == -1L) {
            if(this.animMeasureDebug) {
                Exception e = new IllegalStateException("already stopped!");
                e.printStackTrace();
            }
            return;
        }

        if(this.animStart < 0L) {
            return;
        }
        // FPS is steps times 1000 divided by the elapsed ms. For example, 30 steps in 500 ms give
        // 60 FPS. A 0 ms run prints nothing, which also avoids dividing by zero.
        long t = System.currentTimeMillis() - this.animStart;
        int frames = this.animFrames;
        this.animStart = -1L;
        this.animFrames = 0;
        if(t != 0) {
            System.out.println("[MEASURE][Expandable-" + component.toString() + "-(" + direction + ")]"
                               + " Animated " + frames + " steps for " + t + "/" + duration + " ms. (" + (frames * 1000L / t) + " FPS)");
        }
    }

}
