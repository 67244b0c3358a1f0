// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QGraphicsScene (draws nothing): holds the item tree, finds items at points and dispatches mouse events.
package com.trolltech.qt.gui;

import com.trolltech.qt.core.QEvent;
import com.trolltech.qt.core.QObject;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.Qt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QGraphicsScene extends QObject {
    public enum ItemIndexMethod {
        BspTreeIndex, NoIndex
    }

    final List<QGraphicsItem> topLevel = new ArrayList<QGraphicsItem>();
    private final List<QGraphicsView> views = new ArrayList<QGraphicsView>();
    private QRectF sceneRect;
    private QBrush backgroundBrush = new QBrush();
    private ItemIndexMethod indexMethod = ItemIndexMethod.BspTreeIndex;
    private QGraphicsItem grabber;
    private QPointF buttonDownScenePos = new QPointF();

    public QGraphicsScene() {
    }

    public QGraphicsScene(QRectF sceneRect) {
        setSceneRect(sceneRect);
    }

    public QGraphicsScene(double x, double y, double w, double h) {
        setSceneRect(x, y, w, h);
    }

    public void addItem(QGraphicsItemInterface item) {
        QGraphicsItem it = (QGraphicsItem) item;
        if (it.parentItem() != null) {
            it.setParentItem(null);
        }
        if (it.scene() != null && it.scene() != this) {
            it.scene().removeItem(it);
        }
        if (!topLevel.contains(it)) {
            topLevel.add(it);
        }
        it.setSceneTree(this);
    }

    public void removeItem(QGraphicsItemInterface item) {
        QGraphicsItem it = (QGraphicsItem) item;
        if (it.scene() != this) {
            return;
        }
        if (it.parentItem() != null) {
            it.setParentItem(null);
        }
        topLevel.remove(it);
        it.setSceneTree(null);
    }

    public List<QGraphicsItemInterface> items() {
        List<QGraphicsItemInterface> order = paintOrder();
        Collections.reverse(order);
        return order;
    }

    public List<QGraphicsItemInterface> items(QRectF rect, Qt.ItemSelectionMode mode) {
        List<QGraphicsItemInterface> found = new ArrayList<QGraphicsItemInterface>();
        for (QGraphicsItemInterface item : items()) {
            QRectF bounds = item.sceneBoundingRect();
            boolean hit;
            switch (mode) {
            case ContainsItemShape:
            case ContainsItemBoundingRect:
                hit = rect.contains(bounds);
                break;
            default:
                hit = rect.intersects(bounds) || rect.contains(bounds);
            }
            if (hit) {
                found.add(item);
            }
        }
        return found;
    }

    public List<QGraphicsItemInterface> items(double x, double y, double w, double h, Qt.ItemSelectionMode mode) {
        return items(new QRectF(x, y, w, h), mode);
    }

    public QGraphicsItemInterface itemAt(double x, double y) {
        List<QGraphicsItemInterface> hits = itemsAt(new QPointF(x, y));
        return hits.isEmpty() ? null : hits.get(0);
    }

    /**
     * The visible items under a scene point, topmost first.
     */
    public List<QGraphicsItem> items(QPointF pos) {
        List<QGraphicsItem> hits = new ArrayList<QGraphicsItem>();
        for (QGraphicsItemInterface item : itemsAt(pos)) {
            hits.add((QGraphicsItem) item);
        }
        return hits;
    }

    private List<QGraphicsItemInterface> itemsAt(QPointF pos) {
        List<QGraphicsItemInterface> hits = new ArrayList<QGraphicsItemInterface>();
        for (QGraphicsItemInterface item : items()) {
            if (item.isVisible() && hit((QGraphicsItem) item, pos)) {
                hits.add(item);
            }
        }
        return hits;
    }

    private static boolean hit(QGraphicsItem item, QPointF pos) {
        if (!item.contains(item.mapFromScene(pos))) {
            return false;
        }
        for (QGraphicsItem p = (QGraphicsItem) item.parentItem(); p != null; p = (QGraphicsItem) p.parentItem()) {
            if (p.clipsChildren() && !p.contains(p.mapFromScene(pos))) {
                return false;
            }
        }
        return true;
    }

    private List<QGraphicsItemInterface> paintOrder() {
        List<QGraphicsItemInterface> order = new ArrayList<QGraphicsItemInterface>();
        List<QGraphicsItemInterface> roots = new ArrayList<QGraphicsItemInterface>(topLevel);
        QGraphicsItem.sortByZ(roots);
        for (QGraphicsItemInterface root : roots) {
            addInPaintOrder(root, order);
        }
        return order;
    }

    private static void addInPaintOrder(QGraphicsItemInterface item, List<QGraphicsItemInterface> order) {
        order.add(item);
        for (QGraphicsItemInterface child : item.childItems()) {
            addInPaintOrder(child, order);
        }
    }

    public QRectF sceneRect() {
        if (sceneRect != null) {
            return sceneRect.clone();
        }
        QRectF bounds = new QRectF();
        for (QGraphicsItem item : topLevel) {
            bounds = bounds.united(item.sceneBoundingRect());
        }
        return bounds;
    }

    public void setSceneRect(QRectF rect) {
        sceneRect = rect == null ? null : rect.clone();
    }

    public void setSceneRect(double x, double y, double w, double h) {
        setSceneRect(new QRectF(x, y, w, h));
    }

    public double width() {
        return sceneRect().width();
    }

    public double height() {
        return sceneRect().height();
    }

    public void setBackgroundBrush(QBrush brush) {
        backgroundBrush = brush;
    }

    public void setItemIndexMethod(ItemIndexMethod method) {
        indexMethod = method;
    }

    void attachView(QGraphicsView view, boolean attach) {
        views.remove(view);
        if (attach) {
            views.add(view);
        }
    }

    public boolean isActive() {
        for (QGraphicsView view : views) {
            if (view.isVisible()) {
                return true;
            }
        }
        return false;
    }

    public QGraphicsItemInterface mouseGrabberItem() {
        return grabber;
    }

    void setMouseGrabber(QGraphicsItem item) {
        grabber = item;
    }

    public boolean event(QEvent event) {
        if (event instanceof QGraphicsSceneMouseEvent) {
            QGraphicsSceneMouseEvent e = (QGraphicsSceneMouseEvent) event;
            switch (event.type()) {
            case GraphicsSceneMousePress:
                mousePressEvent(e);
                return true;
            case GraphicsSceneMouseMove:
                mouseMoveEvent(e);
                return true;
            case GraphicsSceneMouseRelease:
                mouseReleaseEvent(e);
                return true;
            default:
                break;
            }
        }
        return super.event(event);
    }

    private void localize(QGraphicsItem item, QGraphicsSceneMouseEvent e) {
        e.setPos(item.mapFromScene(e.scenePos()));
        e.setLastPos(item.mapFromScene(e.lastScenePos()));
        e.setButtonDownScenePos(e.button(), buttonDownScenePos);
    }

    protected void mousePressEvent(QGraphicsSceneMouseEvent event) {
        buttonDownScenePos = event.scenePos();
        if (grabber != null) {
            localize(grabber, event);
            event.accept();
            grabber.mousePressEvent(event);
            return;
        }
        for (QGraphicsItemInterface candidate : itemsAt(event.scenePos())) {
            QGraphicsItem item = (QGraphicsItem) candidate;
            if (!item.isEnabled() || !item.acceptsButton(event.button())) {
                continue;
            }
            localize(item, event);
            event.accept();
            item.mousePressEvent(event);
            if (event.isAccepted()) {
                grabber = item;
                return;
            }
        }
        event.ignore();
    }

    protected void mouseMoveEvent(QGraphicsSceneMouseEvent event) {
        if (grabber == null) {
            event.ignore();
            return;
        }
        localize(grabber, event);
        event.accept();
        grabber.mouseMoveEvent(event);
    }

    protected void mouseDoubleClickEvent(QGraphicsSceneMouseEvent event) {
        mousePressEvent(event);
    }

    protected void mouseReleaseEvent(QGraphicsSceneMouseEvent event) {
        QGraphicsItem target = grabber;
        grabber = null;
        if (target == null) {
            event.ignore();
            return;
        }
        localize(target, event);
        event.accept();
        target.mouseReleaseEvent(event);
    }
}
