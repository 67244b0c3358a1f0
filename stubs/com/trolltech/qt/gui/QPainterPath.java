// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QPainterPath (draws nothing): subpaths flattened to polygons; bounds, contains and intersection compute for real.
package com.trolltech.qt.gui;

import com.trolltech.qt.QtJambiObject;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRect;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.Qt;

import java.util.ArrayList;
import java.util.List;

public class QPainterPath extends QtJambiObject {
    private static final int CURVE_STEPS = 24;

    private final List<List<double[]>> subpaths = new ArrayList<List<double[]>>();
    private final List<QPainterPath> clips = new ArrayList<QPainterPath>();
    private Qt.FillRule fillRule = Qt.FillRule.OddEvenFill;

    public QPainterPath() {
    }

    private List<double[]> current() {
        if (subpaths.isEmpty()) {
            moveTo(0, 0);
        }
        return subpaths.get(subpaths.size() - 1);
    }

    public void moveTo(double x, double y) {
        List<double[]> last = subpaths.isEmpty() ? null : subpaths.get(subpaths.size() - 1);
        if (last != null && last.size() == 1) {
            last.set(0, new double[] {x, y});
            return;
        }
        List<double[]> sub = new ArrayList<double[]>();
        sub.add(new double[] {x, y});
        subpaths.add(sub);
    }

    public void moveTo(QPointF p) {
        moveTo(p.x(), p.y());
    }

    public void lineTo(double x, double y) {
        current().add(new double[] {x, y});
    }

    public void lineTo(QPointF p) {
        lineTo(p.x(), p.y());
    }

    public void closeSubpath() {
        List<double[]> sub = current();
        double[] first = sub.get(0);
        sub.add(new double[] {first[0], first[1]});
        moveTo(first[0], first[1]);
    }

    public void arcTo(double x, double y, double w, double h, double startAngle, double sweepLength) {
        // Each arc is stored as 25 points joined by straight segments, whereas Qt keeps arcs as
        // curves, so bounds and hit tests near curved edges are only approximate here.
        List<double[]> sub = current();
        for (int i = 0; i <= CURVE_STEPS; i++) {
            double a = Math.toRadians(startAngle + sweepLength * i / CURVE_STEPS);
            sub.add(new double[] {x + w / 2 + w / 2 * Math.cos(a), y + h / 2 - h / 2 * Math.sin(a)});
        }
    }

    public void addRect(double x, double y, double w, double h) {
        moveTo(x, y);
        lineTo(x + w, y);
        lineTo(x + w, y + h);
        lineTo(x, y + h);
        closeSubpath();
    }

    public void addRect(QRectF r) {
        addRect(r.x(), r.y(), r.width(), r.height());
    }

    public void addEllipse(double x, double y, double w, double h) {
        moveTo(x + w, y + h / 2);
        arcTo(x, y, w, h, 0, 360);
        closeSubpath();
    }

    public void addEllipse(QRectF r) {
        addEllipse(r.x(), r.y(), r.width(), r.height());
    }

    public void addRoundedRect(double x, double y, double w, double h, double xRadius, double yRadius) {
        addRoundedRect(x, y, w, h, xRadius, yRadius, Qt.SizeMode.AbsoluteSize);
    }

    public void addRoundedRect(QRectF r, double xRadius, double yRadius, Qt.SizeMode mode) {
        addRoundedRect(r.x(), r.y(), r.width(), r.height(), xRadius, yRadius, mode);
    }

    public void addRoundedRect(double x, double y, double w, double h, double xRadius, double yRadius,
            Qt.SizeMode mode) {
        double rx = mode == Qt.SizeMode.RelativeSize ? w / 2 * Math.min(100, xRadius) / 100 : Math.min(w / 2, xRadius);
        double ry = mode == Qt.SizeMode.RelativeSize ? h / 2 * Math.min(100, yRadius) / 100 : Math.min(h / 2, yRadius);
        if (rx <= 0 || ry <= 0) {
            addRect(x, y, w, h);
            return;
        }
        moveTo(x + w, y + ry);
        arcTo(x + w - 2 * rx, y, 2 * rx, 2 * ry, 0, 90);
        arcTo(x, y, 2 * rx, 2 * ry, 90, 90);
        arcTo(x, y + h - 2 * ry, 2 * rx, 2 * ry, 180, 90);
        arcTo(x + w - 2 * rx, y + h - 2 * ry, 2 * rx, 2 * ry, 270, 90);
        closeSubpath();
    }

    public void addPolygon(QPolygonF polygon) {
        if (polygon.size() == 0) {
            return;
        }
        moveTo(polygon.at(0));
        for (int i = 1; i < polygon.size(); i++) {
            lineTo(polygon.at(i));
        }
    }

    public void addRegion(QRegion region) {
        for (QRect r : region.rects()) {
            addRect(r.x(), r.y(), r.width(), r.height());
        }
    }

    public void setFillRule(Qt.FillRule rule) {
        fillRule = rule;
    }

    public void translate(double dx, double dy) {
        for (List<double[]> sub : subpaths) {
            for (double[] p : sub) {
                p[0] += dx;
                p[1] += dy;
            }
        }
        for (QPainterPath clip : clips) {
            clip.translate(dx, dy);
        }
    }

    public void translate(QPointF offset) {
        translate(offset.x(), offset.y());
    }

    public boolean isEmpty() {
        // With clips, emptiness follows the box intersection in boundingRect, so two disjoint
        // shapes whose boxes overlap count as non-empty, unlike in Qt.
        if (!clips.isEmpty()) {
            return boundingRect().isEmpty();
        }
        for (List<double[]> sub : subpaths) {
            if (sub.size() > 1) {
                return false;
            }
        }
        return true;
    }

    public QRectF boundingRect() {
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (List<double[]> sub : subpaths) {
            if (sub.size() < 2) {
                continue;
            }
            for (double[] p : sub) {
                minX = Math.min(minX, p[0]);
                minY = Math.min(minY, p[1]);
                maxX = Math.max(maxX, p[0]);
                maxY = Math.max(maxY, p[1]);
            }
        }
        QRectF bounds = minX > maxX ? new QRectF() : new QRectF(minX, minY, maxX - minX, maxY - minY);
        // Intersecting with each clip's bounding box can give a box larger than the true
        // intersection, which Qt computes from the combined outline.
        for (QPainterPath clip : clips) {
            bounds = bounds.intersected(clip.boundingRect());
        }
        return bounds;
    }

    public boolean contains(QPointF point) {
        for (QPainterPath clip : clips) {
            if (!clip.contains(point)) {
                return false;
            }
        }
        int winding = 0;
        int crossings = 0;
        double px = point.x();
        double py = point.y();
        for (List<double[]> sub : subpaths) {
            int n = sub.size();
            for (int i = 0; i < n; i++) {
                double[] a = sub.get(i);
                double[] b = sub.get((i + 1) % n);
                if ((a[1] <= py) != (b[1] <= py)) {
                    double x = a[0] + (py - a[1]) * (b[0] - a[0]) / (b[1] - a[1]);
                    if (x > px) {
                        crossings++;
                        winding += b[1] > a[1] ? 1 : -1;
                    }
                }
            }
        }
        return fillRule == Qt.FillRule.WindingFill ? winding != 0 : crossings % 2 == 1;
    }

    public QPainterPath intersected(QPainterPath other) {
        // Qt builds the intersected outline as new elements, but this stub keeps the other path as
        // a clip, so only bounds, contains and emptiness take it into account.
        QPainterPath result = clone();
        result.clips.add(other.clone());
        return result;
    }

    public QPainterPath clone() {
        QPainterPath copy = new QPainterPath();
        for (List<double[]> sub : subpaths) {
            List<double[]> c = new ArrayList<double[]>();
            for (double[] p : sub) {
                c.add(p.clone());
            }
            copy.subpaths.add(c);
        }
        for (QPainterPath clip : clips) {
            copy.clips.add(clip.clone());
        }
        copy.fillRule = fillRule;
        return copy;
    }
}
