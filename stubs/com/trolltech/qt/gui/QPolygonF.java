// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QPolygonF (draws nothing): a list of points.
package com.trolltech.qt.gui;

import com.trolltech.qt.QtJambiObject;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;

import java.util.ArrayList;
import java.util.List;

public class QPolygonF extends QtJambiObject {
    private final List<QPointF> points = new ArrayList<QPointF>();

    public QPolygonF(List<QPointF> points) {
        for (QPointF p : points) {
            this.points.add(p.clone());
        }
    }

    public QRectF boundingRect() {
        if (points.isEmpty()) {
            return new QRectF();
        }
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (QPointF p : points) {
            minX = Math.min(minX, p.x());
            minY = Math.min(minY, p.y());
            maxX = Math.max(maxX, p.x());
            maxY = Math.max(maxY, p.y());
        }
        return new QRectF(minX, minY, maxX - minX, maxY - minY);
    }

    public int size() {
        return points.size();
    }

    public QPointF at(int i) {
        return points.get(i).clone();
    }
}
