// Stand-in for com.zalnoren.mgui.gfx.Point (maker's mgui GUI toolkit): a point, taken from a pool with getPoint
// and handed back with recycle.
package com.zalnoren.mgui.gfx;

import java.util.concurrent.ConcurrentLinkedQueue;

public class Point {

    private static final ConcurrentLinkedQueue<Point> POOL = new ConcurrentLinkedQueue<Point>();

    public int x;
    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public static Point getPoint(int x, int y) {
        Point p = POOL.poll();
        if (p == null) {
            return new Point(x, y);
        }
        p.x = x;
        p.y = y;
        return p;
    }

    public static void recycle(Point p) {
        if (p != null) {
            POOL.offer(p);
        }
    }
}
