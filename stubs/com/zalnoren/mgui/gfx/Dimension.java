// Stand-in for com.zalnoren.mgui.gfx.Dimension (maker's mgui GUI toolkit): a width and a height.
package com.zalnoren.mgui.gfx;

public class Dimension {

    public int width;
    public int height;

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
