// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QAbstractGraphicsShapeItem (draws nothing): an item with a brush.
package com.trolltech.qt.gui;

public abstract class QAbstractGraphicsShapeItem extends QGraphicsItem {
    private QBrush brush = new QBrush();
    private QPen pen = new QPen(new QColor(0, 0, 0), 1);

    public QAbstractGraphicsShapeItem(QGraphicsItemInterface parent) {
        super(parent);
    }

    public void setBrush(QBrush brush) {
        this.brush = brush;
    }

    public void setPen(QPen pen) {
        this.pen = pen;
    }
}
