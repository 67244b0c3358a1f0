// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QLine (draws nothing): an integer line.
package com.trolltech.qt.gui;

import com.trolltech.qt.QtJambiObject;

public class QLine extends QtJambiObject {
    private int x1;
    private int y1;
    private int x2;
    private int y2;

    public QLine() {
    }

    public QLine(int x1, int y1, int x2, int y2) {
        setLine(x1, y1, x2, y2);
    }

    public void setLine(int x1, int y1, int x2, int y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    public int x1() {
        return x1;
    }

    public int y1() {
        return y1;
    }

    public int x2() {
        return x2;
    }

    public int y2() {
        return y2;
    }

    public int dx() {
        return x2 - x1;
    }

    public int dy() {
        return y2 - y1;
    }
}
