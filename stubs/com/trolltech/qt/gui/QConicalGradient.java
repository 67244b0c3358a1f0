// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QConicalGradient (draws nothing): a gradient sweeping round a centre.
package com.trolltech.qt.gui;

import com.trolltech.qt.core.QPointF;

public class QConicalGradient extends QGradient {
    private QPointF center = new QPointF(0, 0);
    private double angle;

    public void setCenter(double x, double y) {
        center = new QPointF(x, y);
    }

    public void setAngle(double angle) {
        this.angle = angle;
    }

    public QConicalGradient clone() {
        QConicalGradient g = new QConicalGradient();
        g.center = center;
        g.angle = angle;
        copyTo(g);
        return g;
    }
}
