// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QRegion (draws nothing): a set of disjoint rectangles; union and subtraction compute for real.
package com.trolltech.qt.gui;

import com.trolltech.qt.QtJambiObject;
import com.trolltech.qt.core.QRect;

import java.util.ArrayList;
import java.util.List;

public class QRegion extends QtJambiObject {
    private final List<QRect> rects = new ArrayList<QRect>();

    public QRegion() {
    }

    public QRegion(QRect rect) {
        add(rect);
    }

    /**
     * Unlike Qt, which keeps a region's rectangles sorted by y and then x and merges them into
     * bands, this stub returns the pieces in the order they were added and split, so the same area
     * can come back as more rectangles.
     */
    public List<QRect> rects() {
        List<QRect> copy = new ArrayList<QRect>();
        for (QRect r : rects) {
            copy.add(r.clone());
        }
        return copy;
    }

    public QRegion operator_add(QRect rect) {
        QRegion result = copy();
        result.add(rect);
        return result;
    }

    public QRegion subtracted(QRegion other) {
        QRegion result = copy();
        for (QRect s : other.rects) {
            List<QRect> kept = new ArrayList<QRect>();
            for (QRect r : result.rects) {
                kept.addAll(minus(r, s));
            }
            result.rects.clear();
            result.rects.addAll(kept);
        }
        return result;
    }

    private QRegion copy() {
        QRegion result = new QRegion();
        result.rects.addAll(rects());
        return result;
    }

    private void add(QRect rect) {
        if (rect.isEmpty()) {
            return;
        }
        List<QRect> pieces = new ArrayList<QRect>();
        pieces.add(rect.clone());
        for (QRect existing : rects) {
            List<QRect> next = new ArrayList<QRect>();
            for (QRect p : pieces) {
                next.addAll(minus(p, existing));
            }
            pieces = next;
        }
        rects.addAll(pieces);
    }

    private static List<QRect> minus(QRect r, QRect s) {
        List<QRect> out = new ArrayList<QRect>();
        if (!r.intersects(s)) {
            out.add(r);
            return out;
        }
        int rx2 = r.x() + r.width();
        int ry2 = r.y() + r.height();
        int sx2 = s.x() + s.width();
        int sy2 = s.y() + s.height();
        int top = Math.max(r.y(), s.y());
        int bottom = Math.min(ry2, sy2);
        if (s.y() > r.y()) {
            out.add(new QRect(r.x(), r.y(), r.width(), s.y() - r.y()));
        }
        if (sy2 < ry2) {
            out.add(new QRect(r.x(), sy2, r.width(), ry2 - sy2));
        }
        if (s.x() > r.x()) {
            out.add(new QRect(r.x(), top, s.x() - r.x(), bottom - top));
        }
        if (sx2 < rx2) {
            out.add(new QRect(sx2, top, rx2 - sx2, bottom - top));
        }
        return out;
    }
}
