// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QGraphicsRectItem (draws nothing): a rectangle item.
package com.trolltech.qt.gui;

import com.trolltech.qt.core.QRectF;

public class QGraphicsRectItem extends QAbstractGraphicsShapeItem {
    private QRectF rect = new QRectF();

    public QGraphicsRectItem(QGraphicsItemInterface parent) {
        super(parent);
    }

    public void setRect(double x, double y, double w, double h) {
        prepareGeometryChange();
        rect = new QRectF(x, y, w, h);
    }

    public QRectF boundingRect() {
        return rect.clone();
    }

    public void paint(QPainter painter, QStyleOptionGraphicsItem option, QWidget widget) {
    }
}
