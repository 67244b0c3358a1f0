// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QGraphicsItem (draws nothing): an item in the scene tree with position, scale, z order, visibility and events.
package com.trolltech.qt.gui;

import com.trolltech.qt.QtJambiObject;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QSize;
import com.trolltech.qt.core.Qt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class QGraphicsItem extends QtJambiObject implements QGraphicsItemInterface {
    public enum GraphicsItemFlag {
        ItemIsMovable, ItemClipsChildrenToShape, ItemHasNoContents, ItemIgnoresParentOpacity,
        ItemIgnoresTransformations, ItemUsesExtendedStyleOption
    }

    public enum CacheMode {
        NoCache, ItemCoordinateCache
    }

    private QGraphicsItem parent;
    private final List<QGraphicsItem> children = new ArrayList<QGraphicsItem>();
    private QGraphicsScene scene;
    private double x;
    private double y;
    private double z;
    private double scaleX = 1;
    private double scaleY = 1;
    private double opacity = 1;
    private boolean visible = true;
    private boolean enabled = true;
    private final EnumSet<GraphicsItemFlag> flags = EnumSet.noneOf(GraphicsItemFlag.class);
    private CacheMode cacheMode = CacheMode.NoCache;
    private QGraphicsEffect effect;
    private final Map<Integer, Object> data = new HashMap<Integer, Object>();
    private List<Qt.MouseButton> acceptedButtons;

    public QGraphicsItem() {
    }

    public QGraphicsItem(QGraphicsItemInterface parent) {
        setParentItem(parent);
    }

    public abstract QRectF boundingRect();

    public abstract void paint(QPainter painter, QStyleOptionGraphicsItem option, QWidget widget);

    public QGraphicsItemInterface parentItem() {
        return parent;
    }

    public void setParentItem(QGraphicsItemInterface newParent) {
        if (parent != null) {
            parent.children.remove(this);
        }
        parent = (QGraphicsItem) newParent;
        QGraphicsScene newScene = parent == null ? scene : parent.scene;
        if (parent != null) {
            if (scene != null) {
                scene.topLevel.remove(this);
            }
            parent.children.add(this);
        }
        setSceneTree(newScene);
    }

    void setSceneTree(QGraphicsScene newScene) {
        if (scene != null && scene != newScene && scene.mouseGrabberItem() == this) {
            scene.setMouseGrabber(null);
        }
        scene = newScene;
        for (QGraphicsItem child : children) {
            child.setSceneTree(newScene);
        }
    }

    public List<QGraphicsItemInterface> childItems() {
        List<QGraphicsItemInterface> list = new ArrayList<QGraphicsItemInterface>(children);
        sortByZ(list);
        return list;
    }

    static void sortByZ(List<QGraphicsItemInterface> items) {
        items.sort((a, b) -> Double.compare(a.zValue(), b.zValue()));
    }

    public QGraphicsScene scene() {
        return scene;
    }

    public QPointF pos() {
        return new QPointF(x, y);
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public void setPos(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void setPos(QPointF pos) {
        setPos(pos.x(), pos.y());
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double zValue() {
        return z;
    }

    public void setZValue(double z) {
        this.z = z;
    }

    public void scale(double sx, double sy) {
        scaleX *= sx;
        scaleY *= sy;
    }

    void setScale(double sx, double sy) {
        scaleX = sx;
        scaleY = sy;
    }

    public boolean isVisible() {
        return visible && (parent == null || parent.isVisible());
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible && scene != null && scene.mouseGrabberItem() == this) {
            scene.setMouseGrabber(null);
        }
    }

    public void show() {
        setVisible(true);
    }

    public void hide() {
        setVisible(false);
    }

    public boolean isEnabled() {
        return enabled && (parent == null || parent.isEnabled());
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isActive() {
        return scene != null && scene.isActive();
    }

    public void setOpacity(double opacity) {
        this.opacity = Math.max(0, Math.min(1, opacity));
    }

    public void setFlag(GraphicsItemFlag flag, boolean on) {
        if (on) {
            flags.add(flag);
        } else {
            flags.remove(flag);
        }
    }

    public void setFlag(GraphicsItemFlag flag) {
        setFlag(flag, true);
    }

    public void setCacheMode(CacheMode mode, QSize logicalCacheSize) {
        cacheMode = mode;
    }

    public CacheMode cacheMode() {
        return cacheMode;
    }

    public Set<GraphicsItemFlag> flags() {
        return EnumSet.copyOf(flags);
    }

    public QGraphicsEffect graphicsEffect() {
        return effect;
    }

    public void setGraphicsEffect(QGraphicsEffect newEffect) {
        if (effect == newEffect) {
            return;
        }
        if (effect != null) {
            effect.setSource(null);
        }
        effect = newEffect;
        if (effect != null) {
            effect.setSource(this);
        }
    }

    public void setData(int key, Object value) {
        data.put(key, value);
    }

    public Object data(int key) {
        return data.get(key);
    }

    public void setAcceptedMouseButtons(Qt.MouseButton... buttons) {
        acceptedButtons = new ArrayList<Qt.MouseButton>(Arrays.asList(buttons));
    }

    public void setAcceptedMouseButtons(Qt.MouseButtons buttons) {
        acceptedButtons = new ArrayList<Qt.MouseButton>();
        for (Qt.MouseButton button : Qt.MouseButton.values()) {
            if ((buttons.value() & button.value()) != 0) {
                acceptedButtons.add(button);
            }
        }
    }

    boolean acceptsButton(Qt.MouseButton button) {
        return acceptedButtons == null || acceptedButtons.contains(button);
    }

    public void grabMouse() {
        if (scene != null) {
            scene.setMouseGrabber(this);
        }
    }

    public void ungrabMouse() {
        if (scene != null && scene.mouseGrabberItem() == this) {
            scene.setMouseGrabber(null);
        }
    }

    public void prepareGeometryChange() {
        if (effect != null) {
            effect.sourceChanged(new QGraphicsEffect.ChangeFlags(
                    QGraphicsEffect.ChangeFlag.SourceBoundingRectChanged.value()));
        }
    }

    public void update(QRectF rect) {
    }

    public QPainterPath shape() {
        QPainterPath path = new QPainterPath();
        path.addRect(boundingRect());
        return path;
    }

    public boolean contains(QPointF point) {
        return boundingRect().contains(point);
    }

    public QPointF mapToParent(double px, double py) {
        return new QPointF(x + px * scaleX, y + py * scaleY);
    }

    public QPointF mapFromParent(QPointF point) {
        return new QPointF((point.x() - x) / scaleX, (point.y() - y) / scaleY);
    }

    public QPointF mapToScene(double px, double py) {
        QPointF p = mapToParent(px, py);
        return parent == null ? p : parent.mapToScene(p);
    }

    public QPolygonF mapToScene(double rx, double ry, double rw, double rh) {
        List<QPointF> corners = new ArrayList<QPointF>();
        corners.add(mapToScene(rx, ry));
        corners.add(mapToScene(rx + rw, ry));
        corners.add(mapToScene(rx + rw, ry + rh));
        corners.add(mapToScene(rx, ry + rh));
        return new QPolygonF(corners);
    }

    public QPointF mapToScene(QPointF point) {
        return mapToScene(point.x(), point.y());
    }

    public QPointF mapFromScene(QPointF point) {
        return mapFromParent(parent == null ? point : parent.mapFromScene(point));
    }

    public QPointF mapFromScene(double px, double py) {
        return mapFromScene(new QPointF(px, py));
    }

    public QPointF mapToItem(QGraphicsItemInterface item, double px, double py) {
        QPointF scenePoint = mapToScene(px, py);
        return item == null ? scenePoint : item.mapFromScene(scenePoint);
    }

    public QPointF scenePos() {
        return parent == null ? pos() : parent.mapToScene(pos());
    }

    public QRectF sceneBoundingRect() {
        QRectF r = boundingRect();
        QPointF tl = mapToScene(r.x(), r.y());
        QPointF br = mapToScene(r.right(), r.bottom());
        return new QRectF(Math.min(tl.x(), br.x()), Math.min(tl.y(), br.y()), Math.abs(br.x() - tl.x()),
                Math.abs(br.y() - tl.y()));
    }

    public void mousePressEvent(QGraphicsSceneMouseEvent event) {
        if (!flags.contains(GraphicsItemFlag.ItemIsMovable)) {
            event.ignore();
        }
    }

    public void mouseMoveEvent(QGraphicsSceneMouseEvent event) {
        if (flags.contains(GraphicsItemFlag.ItemIsMovable)) {
            QPointF now = event.scenePos();
            QPointF last = event.lastScenePos();
            setPos(x + now.x() - last.x(), y + now.y() - last.y());
        } else {
            event.ignore();
        }
    }

    public void mouseReleaseEvent(QGraphicsSceneMouseEvent event) {
    }

    boolean clipsChildren() {
        return flags.contains(GraphicsItemFlag.ItemClipsChildrenToShape);
    }
}
