/*
 * Implements a list entry of a drop-down control and turns raw presses and releases into
 * rising-edge, long-press and short- or long-release callbacks that subclasses implement. A press
 * fires the rising edge at once and arms a single-shot long-press timer; if that timer fires
 * before the release, the release is reported as long. On release the item becomes the control's
 * selection as a user change if it is not already selected, and the control's change listeners
 * receive the new index. Presses pause and releases restart the control's auto-collapse timer.
 */
package com.zennotec.cp.app.gui.bubbles;

import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.basic.Clickable;
import com.zennotec.cp.app.gui.basic.KActionComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QTimer;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;

public abstract class KDropDownItem extends KActionComponent implements
		Clickable {

	private boolean isMousePressed;
	private boolean isMouseLongPressed;
	private QTimer longPressTimer;
	private QPointF longPressEventPos;
	private KDropDownControl control;

	/**
	 * Holds the owning control, whose selection and auto-collapse timer this item drives.
	 */
	public KDropDownItem(KDropDownControl control) {
		// no action listener required here.....
		super(null);
		this.control = control;

		// to make sure the press event passes through the scrollpane content
		// panel, we need this!!!
		setPropagateMouseEvents(true);
	}

	public KDropDownControl getControl() {
		return control;
	}

	/**
	 * The rising edge fires before the long-press timer is armed, so it always precedes any
	 * long-press callback.
	 */
	public void mousePressEvent(QGraphicsSceneMouseEvent event) {
		try {
			isMousePressed = true;
			fireRisingEdgeListeners(event.pos());

			// start long-press handling
			triggerLongPress(true, event);

			// listeners will be triggered by super class
			super.mousePressEvent(event);

			// reset the timer
			control.stopActivatedTimer();
			repaint();
			KUtils.refQObject(event);
		} catch (Throwable t) {
			Logger.error("Exception in mousePressEvent: " + this, t);
			if (KUtils.isDebugOn())
				t.printStackTrace();
		}
	}

	/**
	 * Stopping the timer first keeps a late timeout from switching a short press to long during
	 * this release.
	 */
	public void mouseReleaseEvent(QGraphicsSceneMouseEvent event) {
		try {
			// stop long press specific listener handling
			triggerLongPress(false, event);
			if (isMouseLongPressed)
				fireReleasedLongListeners(event.pos());
			else
				fireReleasedShortListeners(event.pos());

			isMousePressed = false;
			isMouseLongPressed = false;
			// listeners will be triggered by super class
			super.mouseReleaseEvent(event);

			int currIndex = control.getSelectedItem();
			// getChildIndex is the item's position in the list, and passing true marks a user
			// change, which is not animated.
			if (currIndex != getChildIndex()) {
				control.setSelectedItem(getChildIndex(), true);
				control.fireKChangeListeners(control.getSelectedItem());
				repaint();
			}
			control.startActivatedTimer();
			KUtils.refQObject(event);
		} catch (Throwable t) {
			Logger.error("Exception in mouseReleaseEvent: " + this, t);
			if (KUtils.isDebugOn())
				t.printStackTrace();
		}
	}

	/**
	 * Accepts both left and right button presses.
	 */
	protected Qt.MouseButton[] getAcceptedMouseButtons() {
		return new Qt.MouseButton[] { Qt.MouseButton.LeftButton, Qt.MouseButton.RightButton };
	}

	@Override
	protected void release() {
		control = null;
		super.release();
	}

	public boolean playTickAt(int clickPosX, int clickPosY) {
		return true;
	}

	public boolean isMousePressed() {
		return isMousePressed;
	}

	public boolean isMouseLongPressed() {
		return isMouseLongPressed;
	}

	/**
	 * Disabled items never arm the timer, so they only report short releases. Stopping clears the
	 * stored position so that a pending timeout is ignored.
	 */
	void triggerLongPress(boolean start, QGraphicsSceneMouseEvent event) {
		if (start) {
			if (isEnabled()) {
				if (longPressTimer == null) {
					longPressTimer = new QTimer();
					longPressTimer.setSingleShot(true);
					longPressTimer.setInterval(KAbstractSwitch.LONG_PRESS_TIMEOUT);
					longPressTimer.timeout.connect(this,
							"fireLongPressed()");
				}
				longPressEventPos = event.pos();
				longPressTimer.start();
				KUtils.refQObject(event);
			}
		} else if (longPressTimer != null) {
			longPressEventPos = null;
			longPressTimer.stop();
		}
	}

	/**
	 * Fires at most once per press, and only while a press position is stored.
	 */
	protected void fireLongPressed() {
		if (!isMouseLongPressed && longPressEventPos != null) {
			isMouseLongPressed = true;
			fireLongPressListeners(longPressEventPos);
		}
	}

	public abstract void fireRisingEdgeListeners(QPointF pos);

	public abstract void fireLongPressListeners(QPointF pos);

	public abstract void fireReleasedLongListeners(QPointF pos);

	public abstract void fireReleasedShortListeners(QPointF pos);
}
