// Stand-in for Qt Jambi 4 com.trolltech.qt.core.QRect (draws nothing): an integer rectangle; right() and bottom() are x + width - 1 and y + height - 1.
package com.trolltech.qt.core;

import com.trolltech.qt.QtJambiObject;

public class QRect extends QtJambiObject {
    private int x;
    private int y;
    private int w;
    private int h;

    public QRect() {
    }

    public QRect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.w = width;
        this.h = height;
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int width() {
        return w;
    }

    public int height() {
        return h;
    }

    public int left() {
        return x;
    }

    public int right() {
        return x + w - 1;
    }

    public int bottom() {
        return y + h - 1;
    }

    public QSize size() {
        return new QSize(w, h);
    }

    public void setX(int nx) {
        w -= nx - x;
        x = nx;
    }

    public void setWidth(int width) {
        w = width;
    }

    public void adjust(int dx1, int dy1, int dx2, int dy2) {
        x += dx1;
        y += dy1;
        w += dx2 - dx1;
        h += dy2 - dy1;
    }

    public boolean isEmpty() {
        return w <= 0 || h <= 0;
    }

    public boolean isNull() {
        return w == 0 && h == 0;
    }

    /**
     * A rect with negative width or height contains no point here; Qt swaps its edges and tests
     * the normalized rect.
     */
    public boolean contains(int px, int py) {
        return !isEmpty() && px >= x && px < x + w && py >= y && py < y + h;
    }

    /**
     * Negative sizes count as empty here; Qt normalizes both rects before testing.
     */
    public boolean intersects(QRect r) {
        return !isEmpty() && !r.isEmpty() && x < r.x + r.w && r.x < x + w && y < r.y + r.h && r.y < y + h;
    }

    public QRect intersected(QRect r) {
        int l = Math.max(x, r.x);
        int t = Math.max(y, r.y);
        int rr = Math.min(x + w, r.x + r.w);
        int b = Math.min(y + h, r.y + r.h);
        return rr > l && b > t ? new QRect(l, t, rr - l, b - t) : new QRect();
    }

    public QRect clone() {
        return new QRect(x, y, w, h);
    }

    public String toString() {
        return "QRect(" + x + ", " + y + ", " + w + ", " + h + ")";
    }
}
