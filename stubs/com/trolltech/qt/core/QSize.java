// Stand-in for Qt Jambi 4 com.trolltech.qt.core.QSize (draws nothing): an integer size.
package com.trolltech.qt.core;

import com.trolltech.qt.QtJambiObject;

public class QSize extends QtJambiObject {
    private int width = -1;
    private int height = -1;

    public QSize() {
    }

    public QSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public boolean isEmpty() {
        return width <= 0 || height <= 0;
    }

    public boolean isValid() {
        return width >= 0 && height >= 0;
    }

    public String toString() {
        return "QSize(" + width + ", " + height + ")";
    }
}
