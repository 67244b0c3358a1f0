// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QRadialGradient (draws nothing): a gradient around a centre.
package com.trolltech.qt.gui;

import com.trolltech.qt.core.QPointF;

public class QRadialGradient extends QGradient {
    private QPointF center = new QPointF(0, 0);
    private QPointF focalPoint = new QPointF(0, 0);
    private double radius = 1;

    public void setCenter(double x, double y) {
        center = new QPointF(x, y);
    }

    public void setFocalPoint(double x, double y) {
        focalPoint = new QPointF(x, y);
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public QRadialGradient clone() {
        QRadialGradient g = new QRadialGradient();
        g.center = center;
        g.focalPoint = focalPoint;
        g.radius = radius;
        copyTo(g);
        return g;
    }
}
