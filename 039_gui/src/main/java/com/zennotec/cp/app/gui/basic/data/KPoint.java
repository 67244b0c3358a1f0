package com.zennotec.cp.app.gui.basic.data;

/**
 * A point in integer pixel coordinates.
 */
public class KPoint {
    public int x;
    public int y;

    /**
     * @param x <code>int</code> x coordinate
     * @param y <code>int</code> y coordinate
     */
    public KPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof KPoint))
            return false;
        KPoint other = (KPoint)obj;
        return x == other.x && y == other.y;
    }

    public int hashCode() {
        // Points (1, 0) and (0, 31) both hash to 31; equals still tells them apart.
        return 31 * x + y;
    }

    public String toString() {
        return "KPoint [x=" + x + ", y=" + y + "]";
    }
}
