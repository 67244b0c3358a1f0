// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QGraphicsDropShadowEffect (draws nothing): shadow colour, blur and offset; bounds grow by them.
package com.trolltech.qt.gui;

import com.trolltech.qt.core.QRectF;

public class QGraphicsDropShadowEffect extends QGraphicsEffect {
    private double blurRadius = 1;
    private double xOffset = 8;
    private double yOffset = 8;
    private QColor color = new QColor(63, 63, 63, 180);

    public double blurRadius() {
        return blurRadius;
    }

    public void setBlurRadius(double radius) {
        blurRadius = radius;
    }

    public QColor color() {
        return color.clone();
    }

    public void setColor(QColor color) {
        this.color = color.clone();
    }

    public double xOffset() {
        return xOffset;
    }

    public double yOffset() {
        return yOffset;
    }

    public void setOffset(double dx, double dy) {
        xOffset = dx;
        yOffset = dy;
    }

    public QRectF boundingRectFor(QRectF rect) {
        QRectF shadow = rect.translated(xOffset, yOffset).adjusted(-blurRadius, -blurRadius, blurRadius, blurRadius);
        return rect.united(shadow);
    }

    protected void draw(QPainter painter) {
        drawSource(painter);
    }
}
