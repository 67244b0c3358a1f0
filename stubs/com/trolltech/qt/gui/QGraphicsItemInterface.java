// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QGraphicsItemInterface (draws nothing): what every graphics item offers.
package com.trolltech.qt.gui;

import com.trolltech.qt.QtJambiInterface;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;

import java.util.List;
import java.util.Set;

public interface QGraphicsItemInterface extends QtJambiInterface {
    QRectF boundingRect();

    void paint(QPainter painter, QStyleOptionGraphicsItem option, QWidget widget);

    QGraphicsItemInterface parentItem();

    List<QGraphicsItemInterface> childItems();

    QGraphicsScene scene();

    boolean isVisible();

    boolean isEnabled();

    double zValue();

    QPointF pos();

    QRectF sceneBoundingRect();

    QPointF mapToScene(QPointF point);

    QPointF mapFromScene(QPointF point);

    QPointF mapFromScene(double x, double y);

    QPointF mapToItem(QGraphicsItemInterface item, double x, double y);

    QGraphicsEffect graphicsEffect();

    QGraphicsItem.CacheMode cacheMode();

    Set<QGraphicsItem.GraphicsItemFlag> flags();

    void mousePressEvent(QGraphicsSceneMouseEvent event);

    void mouseMoveEvent(QGraphicsSceneMouseEvent event);

    void mouseReleaseEvent(QGraphicsSceneMouseEvent event);
}
