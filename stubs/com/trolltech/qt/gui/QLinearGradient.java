// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QLinearGradient (draws nothing): a gradient between two points.
package com.trolltech.qt.gui;

import com.trolltech.qt.core.QPointF;

public class QLinearGradient extends QGradient {
    private QPointF start = new QPointF(0, 0);
    private QPointF finalStop = new QPointF(1, 1);

    public QLinearGradient() {
    }

    public QLinearGradient(double x1, double y1, double x2, double y2) {
        start = new QPointF(x1, y1);
        finalStop = new QPointF(x2, y2);
    }

    public QLinearGradient(QPointF start, QPointF finalStop) {
        this(start.x(), start.y(), finalStop.x(), finalStop.y());
    }

    public void setStart(double x, double y) {
        start = new QPointF(x, y);
    }

    public void setFinalStop(double x, double y) {
        finalStop = new QPointF(x, y);
    }

    public QLinearGradient clone() {
        QLinearGradient g = new QLinearGradient(start, finalStop);
        copyTo(g);
        return g;
    }
}
