// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QLineF (draws nothing): a line.
package com.trolltech.qt.gui;

import com.trolltech.qt.QtJambiObject;

public class QLineF extends QtJambiObject {
    private final double x1;
    private final double y1;
    private final double x2;
    private final double y2;

    public QLineF(double x1, double y1, double x2, double y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }
}
