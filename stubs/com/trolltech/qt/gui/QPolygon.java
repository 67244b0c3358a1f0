// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QPolygon (draws nothing): a list of integer points.
package com.trolltech.qt.gui;

import com.trolltech.qt.QtJambiObject;
import com.trolltech.qt.core.QPoint;

import java.util.ArrayList;
import java.util.List;

public class QPolygon extends QtJambiObject {
    private final List<QPoint> points = new ArrayList<QPoint>();

    public void add(int x, int y) {
        points.add(new QPoint(x, y));
    }

    public void translate(int dx, int dy) {
        for (QPoint p : points) {
            p.setX(p.x() + dx);
            p.setY(p.y() + dy);
        }
    }
}
