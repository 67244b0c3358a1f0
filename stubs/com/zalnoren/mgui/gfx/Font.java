// Stand-in for com.zalnoren.mgui.gfx.Font (maker's mgui GUI toolkit): a font and its text metrics.
// Plain: no glyphs; a character is taken as half the pixel size wide.
package com.zalnoren.mgui.gfx;

public class Font {

    protected int size;

    public Font(int size) {
        this.size = size;
    }

    public int getStringWidth(String s) {
        return s == null ? 0 : s.length() * size / 2;
    }
}
