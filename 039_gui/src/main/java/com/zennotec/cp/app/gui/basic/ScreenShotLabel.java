/*
 * Makes a label that passes mouse presses and releases to a single optional listener as
 * KMouseEvents built from the item-local position. Any Throwable from the listener is logged
 * instead of being passed back into Qt's event handling.
 */
package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.Logger;
import com.trolltech.qt.QSignalEmitter;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;

class ScreenShotLabel extends KLabel {
    
    /**
     * Package-private and possibly null; while null, presses and releases are received but not
     * forwarded.
     */
    KMouseListener mouseListener;

    @Override
    public void mousePressEvent(QGraphicsSceneMouseEvent event) {
        try {
            if (mouseListener != null) {
                // The position is truncated to int, so 12.9 becomes 12, and the event is built
                // with a null first argument.
                mouseListener.mousePressed(new KMouseEvent(null, (int) event.pos().x(), (int) event.pos().y()));
            }
            ((QSignalEmitter) event).blockSignals(true);
        } catch (Throwable e) {
            // Catching Throwable keeps a listener failure from leaving the Qt event handler; the
            // stack trace is printed only when debug is on.
            Logger.error("Exception in mousePressEvent: " + this, e);
            if (KUtils.isDebugOn()) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void mouseReleaseEvent(QGraphicsSceneMouseEvent event) {
        try {
            if (mouseListener != null) {
                mouseListener.mouseReleased(new KMouseEvent(null, (int) event.pos().x(), (int) event.pos().y()));
            }
        } catch (Throwable e) {
            // Same containment as the press handler, so a failing release listener cannot break
            // event delivery.
            Logger.error("Exception in mouseReleaseEvent: " + this, e);
            if (KUtils.isDebugOn()) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Lists the left and right buttons as accepted, so right-button presses reach mousePressEvent
     * as well as left ones.
     */
    @Override
    protected Qt.MouseButton[] getAcceptedMouseButtons() {
        return new Qt.MouseButton[] { Qt.MouseButton.LeftButton, Qt.MouseButton.RightButton };
    }
    
}
