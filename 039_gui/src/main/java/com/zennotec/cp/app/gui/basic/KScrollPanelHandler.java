/*
 * KScrollPanelHandler links the generic KScrollHandler to a KScrollPanel. The parent size is the
 * viewport's size, while the size and position are those of the inner panel being moved. Its
 * setters move the inner panel and then repaint only the viewport's scene area.
 */
package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.Logger;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.gui.QGraphicsItem;

class KScrollPanelHandler extends KScrollHandler {
    final KScrollPanel scrollPanel;
    final KCellPanel scrollInnerPanel;
    
    public KScrollPanelHandler(final int scrollDirection, KScrollPanel scrollPanel, KCellPanel scrollInnerPanel) {
        super(scrollDirection, scrollPanel);
        this.scrollPanel = scrollPanel;
        this.scrollInnerPanel = scrollInnerPanel;
    }
    
    public QSizeF getParentSize() {
        return scrollPanel.getSize();
    }
    
    public QSizeF getSize() {
        return scrollInnerPanel.getSize();
    }
    
    public double getX() {
        return scrollInnerPanel.x();
    }
    
    public double getY() {
        return scrollInnerPanel.y();
    }
    
    public void setX(double x) {
        // The area repainted after the move is the viewport's scene bounding rect, not the whole
        // inner panel, with the cache kept (false).
        scrollInnerPanel.setX(x);
        QRectF rect = scrollPanel.sceneBoundingRect();
        scrollInnerPanel.repaintRect(rect, false);
        KUtils.refQObject(rect);
    }
    
    public void setY(double y) {
        scrollInnerPanel.setY(y);
        QRectF rect = scrollPanel.sceneBoundingRect();
        scrollInnerPanel.repaintRect(rect, false);
        KUtils.refQObject(rect);
    }
    
    public QPointF mapToParent(QPointF pos) {
        double xx = pos.x();
        double yy = pos.y();
        return scrollInnerPanel.mapToParent(xx, yy);
    }
    
    void ungrabMouse() {
        // Releases the mouse only when the inner panel is the scene's current mouse grabber; a
        // failure during ungrab is logged and not rethrown.
        if (scrollInnerPanel.equals(scrollInnerPanel.scene().mouseGrabberItem())) {
            try {
                scrollInnerPanel.ungrabMouse();
            } catch (Throwable ex) {
                Logger.error("Exception in release!", ex);
                if (KUtils.isDebugOn()) ex.printStackTrace();
            }    
        }
    }
    
    QGraphicsItem getScroller() {
        return scrollInnerPanel;
    }
}
