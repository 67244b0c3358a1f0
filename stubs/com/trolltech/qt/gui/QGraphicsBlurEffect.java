// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QGraphicsBlurEffect (draws nothing): a blur radius; bounds grow by it.
package com.trolltech.qt.gui;

import com.trolltech.qt.core.QRectF;

public class QGraphicsBlurEffect extends QGraphicsEffect {
    private double blurRadius = 5;

    public void setBlurRadius(double radius) {
        blurRadius = radius;
    }

    public QRectF boundingRectFor(QRectF rect) {
        return rect.adjusted(-blurRadius, -blurRadius, blurRadius, blurRadius);
    }

    protected void draw(QPainter painter) {
        drawSource(painter);
    }
}
