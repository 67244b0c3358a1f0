/*
 * A toggle button used as a checkbox, whose checked state is the toggled state. A press counts
 * only when the box is standalone or the press lands inside checkboxBounds. The press position is
 * remembered, and the matching release reaches the toggle logic only after an accepted press. Both
 * handlers can forward the event to the parent item and log any exception instead of throwing it.
 * While highlighted and enabled, in a list or standalone, the icons come from the UI's highlighted
 * set.
 */
package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.basic.ui.KCheckBoxUI;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;
import com.trolltech.qt.gui.QPixmap;

public class KCheckBox extends KToggleButton {
    private KCheckBoxUI uiComp;

    private QPointF pressEventPos;

    private QRectF checkboxBounds; // area of checkbox to react to click events

    private boolean isHighlightInList;

    int columnIndex;

    public KCheckBox() {
        this(null);
    }

    public KCheckBox(String str) {
        this(str, true, false);
    }

    /** Creates new KCheckBox */
    public KCheckBox(String str, boolean transparent, boolean isStandAlone) {
        super(str, null, transparent, isStandAlone);
        setActivateOnRisingEdge(false);
    }

    public KComponentUI getComponentUI() {
        if (uiComp == null) {
            uiComp = new KCheckBoxUI();
        }
        return uiComp;
    }

    public boolean isChecked() {
        return isToggled();
    }

    public void setChecked(boolean isChecked) {
        setToggled(isChecked);
    }

    public void mousePressEvent(QGraphicsSceneMouseEvent event) {
        try {
            QPointF ePos = event.pos();
            double xx = ePos.x();
            double yy = ePos.y();
            // When not standalone, checkboxBounds must already be set, in the item's local
            // coordinates as event.pos() gives them.
            if (isStandalone() || checkboxBounds.contains(xx, yy)) {
                pressEventPos = event.pos();
                super.mousePressEvent(event);
                repaint();
            } else {
                // Clearing the stored position makes the following release skip the toggle.
                pressEventPos = null;
            }
            if (isPropagateMouseEvents() && parentItemCP() != null) {
                parentItemCP().mousePressEvent(event);
            }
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
            // Only a release that follows an accepted press reaches the superclass. The stored
            // position is cleared first, so a second release does nothing.
            if (pressEventPos != null) {
                pressEventPos = null;
                super.mouseReleaseEvent(event);
                repaint();
            }
            if (isPropagateMouseEvents() && parentItemCP() != null) {
                parentItemCP().mouseReleaseEvent(event);
            }
            KUtils.refQObject(event);
        } catch (Throwable e) {
            Logger.error("Exception in mouseReleaseEvent: " + this, e);
            if (KUtils.isDebugOn()) {
                e.printStackTrace();
            }
        }
    }

    public void setCheckboxBounds(QRectF checkboxBounds) {
        this.checkboxBounds = checkboxBounds;
    }

    public QRectF getCheckboxBounds() {
        return checkboxBounds;
    }

    /**
     * Empty overrides, so pressing and releasing draw no separate style.
     */
    protected void renderPressStyle() {}

    protected void renderReleaseStyle() {}

    public void setHighlightInList(boolean isHighlightInList) {
        this.isHighlightInList = isHighlightInList;
    }

    public boolean isHighlightInList() {
        return isHighlightInList;
    }

    public QPixmap getToggleIcon() {
        // getToggleIcon asks the UI with true and getIcon with false; both fall back to the
        // superclass otherwise.
        if ((isHighlightInList() || isStandalone()) && isHighlighted() && isEnabled()) {
            return ((KCheckBoxUI) getComponentUI()).getHighlightedIcon(true);
        } else {
            return super.getToggleIcon();
        }
    }

    public QPixmap getIcon() {
        if ((isHighlightInList() || isStandalone()) && isHighlighted() && isEnabled()) {
            return ((KCheckBoxUI) getComponentUI()).getHighlightedIcon(false);
        } else {
            return super.getIcon();
        }
    }

    /**
     * Accepts a tick at any coordinates.
     */
    public boolean playTickAt(int absEventX, int absEventY) {
        return true;
    }
}
