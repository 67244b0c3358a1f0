package com.zennotec.cp.app.gui.basic.data;

/**
 * A rectangle in integer pixel coordinates: top-left point, width and height.
 */
public class KBounds {
    public int x;
    public int y;
    public int width;
    public int height;

    /**
     * @param x <code>int</code> x coordinate of the top-left point
     * @param y <code>int</code> y coordinate of the top-left point
     * @param width <code>int</code> width
     * @param height <code>int</code> height
     */
    public KBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Checks whether the point lies inside these bounds. The left and top edges are inside, the
     * right and bottom edges are outside; empty bounds contain no point.
     * @param px <code>int</code> point's x coordinate
     * @param py <code>int</code> point's y coordinate
     * @return <code>boolean</code> true when the point is inside
     */
    public boolean contains(int px, int py) {
        // Zero or negative width or height means empty, so even the top-left point itself is
        // outside.
        if (width <= 0 || height <= 0)
            return false;
        // The right and bottom edges are outside: bounds (10, 20, 5, 5) contain x 10 to 14 and y
        // 20 to 24, but not x 15 or y 25.
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof KBounds))
            return false;
        KBounds other = (KBounds)obj;
        return x == other.x && y == other.y && width == other.width && height == other.height;
    }

    /**
     * Uses the same four fields as equals, so equal bounds hash alike. The fields are public, so a
     * change while the object is a hash key loses it.
     */
    public int hashCode() {
        int result = 1;
        result = 31 * result + x;
        result = 31 * result + y;
        result = 31 * result + width;
        result = 31 * result + height;
        return result;
    }

    public String toString() {
        return "KBounds [x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + "]";
    }
}
