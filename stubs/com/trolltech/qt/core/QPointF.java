// Stand-in for Qt Jambi 4 com.trolltech.qt.core.QPointF (draws nothing): a point.
package com.trolltech.qt.core;

import com.trolltech.qt.QtJambiObject;

public class QPointF extends QtJambiObject {
    private double x;
    private double y;

    public QPointF() {
    }

    public QPointF(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public QPointF(QPoint point) {
        this(point.x(), point.y());
    }

    /**
     * Adds the other point to this one and returns this point.
     */
    public QPointF add(QPointF other) {
        x += other.x();
        y += other.y();
        return this;
    }

    public QPoint toPoint() {
        return new QPoint((int) Math.round(x), (int) Math.round(y));
    }

    public QPointF clone() {
        return new QPointF(x, y);
    }

    public String toString() {
        return "QPointF(" + x + ", " + y + ")";
    }
}
