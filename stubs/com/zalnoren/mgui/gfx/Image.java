// Stand-in for com.zalnoren.mgui.gfx.Image (maker's mgui GUI toolkit): a bitmap. Plain: holds only its size.
package com.zalnoren.mgui.gfx;

public class Image {

    protected int width;
    protected int height;

    public Image(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }
}
