// Stand-in for com.zalnoren.mgui.gfx.Graphics (maker's mgui GUI toolkit): the drawing context.
// Plain: there is no display, so it keeps the current colour and font and draws nothing.
package com.zalnoren.mgui.gfx;

public class Graphics {

    private Color color;
    private Font font;

    public void setColor(Color color) {
        this.color = color;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
    }

    public void fillRect(int x, int y, int width, int height) {
    }

    public void drawString(String s, int x, int y) {
    }

    public void drawImage(Image image, int x, int y) {
    }
}
