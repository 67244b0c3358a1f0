// Stand-in for Qt Jambi 4 com.trolltech.qt.core.QSizeF (draws nothing): a size.
package com.trolltech.qt.core;

import com.trolltech.qt.QtJambiObject;

public class QSizeF extends QtJambiObject {
    private double width = -1;
    private double height = -1;

    public QSizeF(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public QSizeF(QSize size) {
        this(size.width(), size.height());
    }

    public double width() {
        return width;
    }

    public double height() {
        return height;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public QSize toSize() {
        return new QSize((int) Math.round(width), (int) Math.round(height));
    }

    public QSizeF clone() {
        return new QSizeF(width, height);
    }

    public String toString() {
        return "QSizeF(" + width + ", " + height + ")";
    }
}
