// Stand-in for Qt Jambi 4 com.trolltech.qt.core.QRectF (draws nothing): a rectangle; right() and bottom() are x + width and y + height.
package com.trolltech.qt.core;

import com.trolltech.qt.QtJambiObject;

public class QRectF extends QtJambiObject {
    private double x;
    private double y;
    private double w;
    private double h;

    public QRectF() {
    }

    public QRectF(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.w = width;
        this.h = height;
    }

    public QRectF(QPointF topLeft, QSizeF size) {
        this(topLeft.x(), topLeft.y(), size.width(), size.height());
    }

    public QRectF(QRect r) {
        this(r.x(), r.y(), r.width(), r.height());
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public double width() {
        return w;
    }

    public double height() {
        return h;
    }

    public double left() {
        return x;
    }

    public double top() {
        return y;
    }

    public double right() {
        return x + w;
    }

    public double bottom() {
        return y + h;
    }

    public QSizeF size() {
        return new QSizeF(w, h);
    }

    public QPointF topLeft() {
        return new QPointF(x, y);
    }

    public QPointF topRight() {
        return new QPointF(x + w, y);
    }

    public QPointF bottomLeft() {
        return new QPointF(x, y + h);
    }

    public QPointF center() {
        return new QPointF(x + w / 2, y + h / 2);
    }

    public void setX(double nx) {
        w -= nx - x;
        x = nx;
    }

    public void setY(double ny) {
        h -= ny - y;
        y = ny;
    }

    public void setLeft(double left) {
        setX(left);
    }

    public void setTop(double top) {
        setY(top);
    }

    public void setRight(double right) {
        w = right - x;
    }

    public void setBottom(double bottom) {
        h = bottom - y;
    }

    public void setWidth(double width) {
        w = width;
    }

    public void setHeight(double height) {
        h = height;
    }

    public void setSize(QSizeF size) {
        w = size.width();
        h = size.height();
    }

    public void setRect(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.w = width;
        this.h = height;
    }

    public void moveLeft(double left) {
        x = left;
    }

    public void moveTop(double top) {
        y = top;
    }

    public void moveTo(double nx, double ny) {
        x = nx;
        y = ny;
    }

    public void translate(double dx, double dy) {
        x += dx;
        y += dy;
    }

    public QRectF translated(double dx, double dy) {
        return new QRectF(x + dx, y + dy, w, h);
    }

    public void adjust(double dx1, double dy1, double dx2, double dy2) {
        x += dx1;
        y += dy1;
        w += dx2 - dx1;
        h += dy2 - dy1;
    }

    public QRectF adjusted(double dx1, double dy1, double dx2, double dy2) {
        QRectF r = clone();
        r.adjust(dx1, dy1, dx2, dy2);
        return r;
    }

    public boolean isEmpty() {
        return w <= 0 || h <= 0;
    }

    public boolean isNull() {
        return w == 0 && h == 0;
    }

    /**
     * Edges count as inside, as in Qt, but a rect with negative width or height contains nothing
     * here, where Qt normalizes it first.
     */
    public boolean contains(double px, double py) {
        return !isEmpty() && px >= x && px <= x + w && py >= y && py <= y + h;
    }

    public boolean contains(QPointF p) {
        return contains(p.x(), p.y());
    }

    /**
     * This method, intersects, intersected and united take negative sizes literally or as empty
     * here; Qt normalizes both rects first.
     */
    public boolean contains(QRectF r) {
        return !isEmpty() && !r.isEmpty() && r.x >= x && r.y >= y && r.x + r.w <= x + w && r.y + r.h <= y + h;
    }

    public boolean intersects(QRectF r) {
        return !isEmpty() && !r.isEmpty() && x < r.x + r.w && r.x < x + w && y < r.y + r.h && r.y < y + h;
    }

    public QRectF intersected(QRectF r) {
        double l = Math.max(x, r.x);
        double t = Math.max(y, r.y);
        double rr = Math.min(x + w, r.x + r.w);
        double b = Math.min(y + h, r.y + r.h);
        return rr > l && b > t ? new QRectF(l, t, rr - l, b - t) : new QRectF();
    }

    public QRectF united(QRectF r) {
        if (isNull()) {
            return r.clone();
        }
        if (r.isNull()) {
            return clone();
        }
        double l = Math.min(x, r.x);
        double t = Math.min(y, r.y);
        return new QRectF(l, t, Math.max(x + w, r.x + r.w) - l, Math.max(y + h, r.y + r.h) - t);
    }

    public QRect toRect() {
        return new QRect((int) Math.round(x), (int) Math.round(y), (int) Math.round(w), (int) Math.round(h));
    }

    public QRectF clone() {
        return new QRectF(x, y, w, h);
    }

    /**
     * Coordinates must match exactly here; Qt compares QRectF values fuzzily with qFuzzyCompare on
     * each one.
     */
    public boolean equals(Object o) {
        if (!(o instanceof QRectF)) {
            return false;
        }
        QRectF r = (QRectF) o;
        return r.x == x && r.y == y && r.w == w && r.h == h;
    }

    public int hashCode() {
        return ((Double.hashCode(x) * 31 + Double.hashCode(y)) * 31 + Double.hashCode(w)) * 31 + Double.hashCode(h);
    }

    public String toString() {
        return "QRectF(" + x + ", " + y + ", " + w + ", " + h + ")";
    }
}
