/*
 * One entry in a drop-down control, shown as a label holding either an image or text. Image
 * entries draw a two-tone separator along their bottom edge. A press stops the control's activated
 * timer and a release starts it again. If the entry is not already the selected one, the release
 * selects it by its child index, notifies the control's change listeners and repaints. Errors in
 * painting and mouse handling are logged and not rethrown.
 */
package com.zennotec.cp.app.gui.bubbles;

import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.basic.Clickable;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;
import com.trolltech.qt.gui.QStyleOptionGraphicsItem;
import com.trolltech.qt.gui.QWidget;

class DropDownItem extends KLabel implements Clickable {

    private KDropDownControl control;

    // only image items draw a separator
    private boolean drawSeparator;

    public DropDownItem(QPixmap img, KDropDownControl control) {
        super(img);
        // Only this image constructor turns the separator on; text entries keep the false default.
        drawSeparator = true;
        this.control = control;
    }

    public DropDownItem(String txt, KDropDownControl control) {
        super(txt);
        this.control = control;
    }

    @Override
    public void paint(QPainter painter, QStyleOptionGraphicsItem option, QWidget widget) {
        try {
            super.paint(painter, option, widget);
            if (drawSeparator) {
                // draw the separator lines...
                int separatorY = (int) boundingRect.bottom() - 1;
                painter.setPen(control.uiComp.SEPARATOR_BG1);
                painter.drawLine(0, separatorY - 1, (int) boundingRect.width(), separatorY - 1);
                painter.setPen(control.uiComp.SEPARATOR_BG2);
                painter.drawLine(0, separatorY, (int) boundingRect.width(), separatorY);
            }
        } catch (Throwable e) {
            Logger.error("Exception in paint method: " + this, e);
            if (KUtils.isDebugOn()) {
                e.printStackTrace();
            }
        }

    }

    public void mousePressEvent(QGraphicsSceneMouseEvent event) {
        try {

            super.mousePressEvent(event);
            // stop the timer from exiting..
            control.stopActivatedTimer();
        } catch (Throwable e) {
            Logger.error("Exception in mousePressEvent: " + this, e);
            if (KUtils.isDebugOn()) {
                e.printStackTrace();
            }
        }
    }

    public void mouseReleaseEvent(QGraphicsSceneMouseEvent event) {
        try {

            super.mouseReleaseEvent(event);
            // start the timer so the control expires.
            control.startActivatedTimer();
            // Clicking the entry that is already selected fires nothing, so listeners only hear
            // about real changes.
            if (control.getSelectedItem() != getChildIndex()) {
                control.setSelectedItem(getChildIndex(), true);
                control.fireKChangeListeners(control.getSelectedItem());
                repaint();
            }
            KUtils.refQObject(event);
        } catch (Throwable e) {
            Logger.error("Exception in mouseReleaseEvent: " + this, e);
            if (KUtils.isDebugOn()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true for any coordinates.
     */
    public boolean playTickAt(int x, int y) {
        return true;
    }


    @Override
    protected Qt.MouseButton[] getAcceptedMouseButtons() {
        // Both the left and the right button are accepted.
        return new Qt.MouseButton[] { Qt.MouseButton.LeftButton, Qt.MouseButton.RightButton };

    }

    @Override
    protected void release() {
        // Clears the control reference before the base release runs.
        control = null;
        super.release();
    }
}
