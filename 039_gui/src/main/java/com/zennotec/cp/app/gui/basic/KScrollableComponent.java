/*
 * KScrollableComponent is the base for items placed in a scroll panel. While it has a scroll
 * handler it forwards press and release to its parent, and it lets the handler claim mouse moves
 * to start a drag, grabbing the mouse on the scroller. It can also clip itself to a shape with
 * rounded bottom corners. That shape is cached in shapePath, rebuilt after a size, radius or
 * effect change, and suspended through skipRounding while the panel scrolls. The repaint area is
 * widened by a KShadow's offset, and the list row is found by walking up the parents. Event and
 * paint handlers catch every Throwable and log it.
 */
package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.Logger;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QGraphicsDropShadowEffect;
import com.trolltech.qt.gui.QGraphicsEffect;
import com.trolltech.qt.gui.QGraphicsItemInterface;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPainterPath;
import com.trolltech.qt.gui.QStyleOptionGraphicsItem;
import com.trolltech.qt.gui.QWidget;

public abstract class KScrollableComponent extends KComponent {
    private KScrollHandler scrollHandler;
    private boolean propagateMouseEvents;
    
    /**
     * Cached clip shape; null means it is rebuilt on the next shape() call.
     */
    private QPainterPath shapePath;
    /**
     * Stores the diameter (twice the radius), because that is the corner arc's box size.
     */
    private double roundRectSize;
    
    private boolean skipRounding;
    /**
     * Offsets of the last KShadow set as effect; used to widen repaint areas.
     */
    private double shadowXOffset, shadowYOffset;
    
    private KListRow listRow;
    
    /**
     * Create a scrollable component. 
     * @param parent
     */
    public KScrollableComponent(QGraphicsItemInterface parent) {
        super(parent);
    }
    
    KScrollHandler getScrollHandler() {
        return scrollHandler;
    }
    
    /**
     * Sets the handler of the parent scroller; a non-null handler also turns on
     * propagation of mouse events to the parent.
     * @param scrollHandler
     */
    void setScrollHandler(KScrollHandler scrollHandler) {
        // A null handler turns propagation off; unlike setPropagateMouseEvents, this does not
        // change the accepted mouse buttons.
        this.propagateMouseEvents = scrollHandler != null;
        this.scrollHandler = scrollHandler;
    }
    
    /**
     * If return true, then when scroller is moving, it will try to close the open menu.
     * 
     * @return true if to close the open menu on scroller movement. Default is false.
     */
    protected boolean closeOpenedMenu() {
        return false;
    }
    
    public void mousePressEvent(QGraphicsSceneMouseEvent event) {
        try {
            if (propagateMouseEvents) {
                // The event goes to the parent unmapped; a missing parent ends in the catch block
                // and is logged.
                parentItemCP().mousePressEvent(event);
            }
        } catch (Throwable e) {
            Logger.error("Exception in mousePressEvent: " + this, e);
            if (KUtils.isDebugOn()) e.printStackTrace();
        }
    }
    
    public void mouseReleaseEvent(QGraphicsSceneMouseEvent event) {
        try {
            if (propagateMouseEvents) {
                parentItemCP().mouseReleaseEvent(event);
            }
        } catch (Throwable e) {
            Logger.error("Exception in mouseReleaseEvent: " + this, e);
            if (KUtils.isDebugOn()) e.printStackTrace();
        }
    }
    
    public void mouseMoveEvent(QGraphicsSceneMouseEvent event) {
        try {
            // If the handler claims the move as a scroll start, the menu may be closed, the
            // scroller grabs the mouse, and the base move handling is skipped.
            if (scrollHandler != null && scrollHandler.initMove(this, event)) {
                if (closeOpenedMenu()) {
                    KMenu.closeOpenedMenu(false);
                }
                
                grabMouseOnMove(event);
                KUtils.refQObject(event);
                return;
            } else if (propagateMouseEvents && scrollHandler == null) {
                QPointF point = event.pos();
                double xx = point.x();
                double yy = point.y();
                QPointF mappedPoint = this.mapToParent(xx, yy);
                // setPos changes this same event object, so the super.mouseMoveEvent call below
                // also receives the parent-mapped position.
                event.setPos(mappedPoint);
                
                // forward the move, in parent coordinates, to the parent item
                parentItemCP().mouseMoveEvent(event);
                KUtils.refQObject(mappedPoint);
            }
            super.mouseMoveEvent(event);
            
            KUtils.refQObject(event);
        } catch (Throwable e) {
            Logger.error("Exception in mouseMoveEvent: " + this, e);
            if (KUtils.isDebugOn()) e.printStackTrace();
        }
    }

    /**
     * Intentionally empty.
     */
    public void mouseReleaseEvent() {
    }
    
    protected boolean grabMouseOnMove(QGraphicsSceneMouseEvent event) {
        // Grabs only when the scroller is visible, and records this item as initiator first so the
        // scroll code can later reach the scroller to ungrab.
        if (scrollHandler.getScroller().isVisible()) {
            // set the initiator - from there we can get the scroller and from the scroller we can call scroller.ungrabMouse()
            scrollHandler.setScrollInitiator(this);
            scrollHandler.getScroller().grabMouse();
            return true;
        }
        return false;
    }
    
    public boolean isPropagateMouseEvents() {
        return propagateMouseEvents;
    }
    
    /**
     * Turning propagation on also accepts left and right buttons; turning it off leaves the
     * accepted buttons unchanged.
     */
    public void setPropagateMouseEvents(boolean propagateMouseEvents) {
        if (propagateMouseEvents) {
            setAcceptedMouseButtons(new Qt.MouseButton[] {Qt.MouseButton.LeftButton, Qt.MouseButton.RightButton});
        }
        this.propagateMouseEvents = propagateMouseEvents;
    }
    
    void setSkipRounding(boolean skipRounding) {
        this.skipRounding = skipRounding;
    }
    
    public void setRounded(double radius) {
        // Example: radius 6 is stored as 12. Setting the same value again returns early and keeps
        // the cached path.
        radius *= 2d;
        if (radius == roundRectSize) {
            return;
        }
        
        shapePath = null;
        roundRectSize = radius;
    }
    
    public double getRounded() {
        return roundRectSize;
    }
    
    public void setShadow(QGraphicsDropShadowEffect shadow) {
        setGraphicsEffect(shadow);
    }
    
    public void setGraphicsEffect(QGraphicsEffect effect) {
        // A KShadow is linked back to this item and its offsets are kept for repaintRect; any
        // effect change drops the cached shape.
        if (effect instanceof KShadow) {
            KShadow shadow = (KShadow)effect;
            shadow.setKComponent(this);
            shadowXOffset = shadow.xOffset();
            shadowYOffset = shadow.yOffset();
        }
        shapePath = null;
        super.setGraphicsEffect(effect);
    }
    
    public void paint(QPainter painter, QStyleOptionGraphicsItem option, QWidget widget) {
        try {
            // While skipRounding is set the render hint is left untouched; otherwise antialiasing
            // is on only for diameters above 1 and switched off again after painting.
            if (! skipRounding) {
                if (roundRectSize > 1) {
                    painter.setRenderHint(QPainter.RenderHint.Antialiasing, true);
                } else {
                    painter.setRenderHint(QPainter.RenderHint.Antialiasing, false);
                }
            }
            
            super.paint(painter, option, widget);
            
            if (! skipRounding) {
                if (roundRectSize > 1) {
                    painter.setRenderHint(QPainter.RenderHint.Antialiasing, false);
                }                
            }
        } catch (Throwable e) {
            Logger.error("Exception in paint: " + this, e);
            if (KUtils.isDebugOn()) e.printStackTrace();
        }
    }
    
    public QPainterPath shape() {
        try {
            // Diameters below 1, or a suspended rounding, use the base shape and leave the cache
            // alone.
            if (skipRounding || roundRectSize < 1) {
                return super.shape();
            }
            
            if (shapePath == null) {
                QRectF panelRect = this.boundingRect();
                shapePath = createShapePath(0, 0, panelRect.width(), panelRect.height(), roundRectSize,roundRectSize);
            }
        } catch (Throwable e) {
            Logger.error("Exception in shape: " + this, e);
            if (KUtils.isDebugOn()) e.printStackTrace();
        }
        return shapePath;
    }
    
    /**
     * Only the two bottom corners are rounded: the path goes down the left edge, arcs from 180 to
     * 270 degrees, runs along the bottom, arcs from 270 to 360 degrees, then goes up and back
     * along the top. Example: width 100, height 40, diameter 12 gives corner boxes at (0,28) and
     * (88,28), each 12 by 12.
     */
    QPainterPath createShapePath(double x, double y, double panelWidth, double panelHeight, double roundLeft, double roundRight) {
        QPainterPath shapePath = new QPainterPath();
        shapePath.moveTo(x, y);
        shapePath.lineTo(x, panelHeight - roundLeft);
        shapePath.arcTo(x, panelHeight - roundLeft, roundLeft, roundLeft, 180, 90);
        shapePath.lineTo(panelWidth - roundRight, panelHeight);
        shapePath.arcTo(panelWidth - roundRight, panelHeight - roundRight, roundRight, roundRight, 270, 90);
        shapePath.lineTo(panelWidth, y);
        shapePath.lineTo(x, y);
        return shapePath;
    }
    
    /**
     * Non-zero shadow offsets extend the right and bottom edges by offset + 1. Example: offsets 3
     * and 4 add 4 and 5.
     */
    protected void repaintRect(QRectF rect, final boolean clearCache) {
        if (! shouldRepaint()) {
            return;
        }
        // enlarge the repaint area to include the shadow offset
        if (shadowXOffset != 0 || shadowYOffset != 0) {
            QRectF adjRect = rect.adjusted(0, 0, shadowXOffset + 1, shadowYOffset + 1);
            super.repaintRect(adjRect, clearCache);
            KUtils.refQObject(adjRect);
        } else {
            super.repaintRect(rect, clearCache);
        }
        KUtils.refQObject(rect);
    }
    
    /**
     * Sets the component bounds; a change of size clears the cached shape.
     */
    public void setBounds(double x, double y, double width, double height) {
        // Only a size change drops the cached shape, since the shape is in local coordinates and a
        // move alone leaves it valid.
        if (width != super.boundingRect.width() || height != super.boundingRect.height()) {
            shapePath = null;
        }
        super.setBounds(x, y, width, height);
    }
    
    /*
     * set and return the List Row from the UI hierarchy
     * this will look for its parent until found at least one that
     * can tell us what is the row, that is the List Row
     * 
     * return the found List Row
     */
    public KListRow getListRow() {
        // Walks up through all ancestors and takes the first listRow set directly on a
        // KScrollableComponent; other items are passed over. A found row is cached, and a failed
        // search is repeated on the next call.
        if (listRow == null) {
            QGraphicsItemInterface parent = KUtils.getParentItem(this);
            while (parent != null) {
                if (parent instanceof KScrollableComponent) {
                    KListRow row = ((KScrollableComponent)parent).listRow;
                    if (row != null) {
                        listRow = row;
                        break;
                    }
                }
                parent = KUtils.getParentItem(parent);
            }
        }
        return listRow;
    }
    
    /**
     * Sets the List Row of this component.
     */
    void setListRow(KListRow listRow) {
        this.listRow = listRow;
    }    
    
    // -------------------------------------------------------------------------
    // 
    // Free item resources
    // 
    // -------------------------------------------------------------------------
    protected void release() {
        // The base release runs first; the handler, shape and row references are cleared
        // afterwards.
        super.release();
        scrollHandler = null;
        shapePath = null;
        listRow = null;
    }
}
