// Stand-in for com.zalnoren.mgui.gfx.Insets (maker's mgui GUI toolkit): the four border widths of an area.
package com.zalnoren.mgui.gfx;

public class Insets {

    public int top;
    public int left;
    public int bottom;
    public int right;

    protected Insets(int top, int left, int bottom, int right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    public static Insets getInsets(int top, int left, int bottom, int right) {
        return new Insets(top, left, bottom, right);
    }
}
