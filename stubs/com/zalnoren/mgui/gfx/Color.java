// Stand-in for com.zalnoren.mgui.gfx.Color (maker's mgui GUI toolkit): an RGB colour value.
package com.zalnoren.mgui.gfx;

public class Color {

    public static final Color black = new Color(0x000000);

    private final int rgb;

    public Color(int rgb) {
        this.rgb = rgb;
    }

    public int getRGB() {
        return rgb;
    }

    public boolean equals(Object o) {
        return o instanceof Color && ((Color) o).rgb == rgb;
    }

    public int hashCode() {
        return rgb;
    }
}
