// Stand-in for com.zalnoren.mgui.gfx.Rectangle (maker's mgui GUI toolkit): position and size of an area.
package com.zalnoren.mgui.gfx;

public class Rectangle {

    public int x;
    public int y;
    public int width;
    public int height;

    public Rectangle(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public String toString() {
        return getClass().getName() + "[x=" + x + ",y=" + y + ",width=" + width + ",height=" + height + "]";
    }
}
