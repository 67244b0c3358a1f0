// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QPen (draws nothing): a line colour and width.
package com.trolltech.qt.gui;

import com.trolltech.qt.QtJambiObject;

public class QPen extends QtJambiObject {
    public static final QPen NoPen = new QPen(QColor.transparent, 0);

    private final QColor color;
    private final double width;

    public QPen(QColor color, double width) {
        this.color = color.clone();
        this.width = width;
    }

    public QColor color() {
        return color.clone();
    }
}
