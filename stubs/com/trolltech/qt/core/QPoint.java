// Stand-in for Qt Jambi 4 com.trolltech.qt.core.QPoint (draws nothing): an integer point.
package com.trolltech.qt.core;

import com.trolltech.qt.QtJambiObject;

public class QPoint extends QtJambiObject {
    private int x;
    private int y;

    public QPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    /**
     * Multiplies both coordinates by the factor (rounded) and returns this point.
     */
    public QPoint multiply(double factor) {
        x = (int) Math.round(x * factor);
        y = (int) Math.round(y * factor);
        return this;
    }

    public QPoint clone() {
        return new QPoint(x, y);
    }

    public String toString() {
        return "QPoint(" + x + ", " + y + ")";
    }
}
