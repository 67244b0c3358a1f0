// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QTransform (draws nothing): a translation.
package com.trolltech.qt.gui;

import com.trolltech.qt.QtJambiObject;

public class QTransform extends QtJambiObject {
    private double dx;
    private double dy;

    public QTransform() {
    }

    public QTransform translate(double x, double y) {
        dx += x;
        dy += y;
        return this;
    }

    public double dx() {
        return dx;
    }

    public double dy() {
        return dy;
    }
}
