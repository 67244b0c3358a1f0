// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QColor (draws nothing): an RGBA colour; names, HSV and HSL compute for real.
package com.trolltech.qt.gui;

import com.trolltech.qt.QtJambiObject;

public class QColor extends QtJambiObject {
    public static final QColor transparent = new QColor(0, 0, 0, 0);
    public static final QColor red = new QColor(255, 0, 0);
    public static final QColor black = new QColor(0, 0, 0);
    public static final QColor darkGray = new QColor(128, 128, 128);
    public static final QColor lightGray = new QColor(192, 192, 192);

    private int r;
    private int g;
    private int b;
    private int a = 255;
    private boolean valid;

    public QColor() {
    }

    public QColor(int r, int g, int b) {
        this(r, g, b, 255);
    }

    public QColor(int r, int g, int b, int a) {
        setRgb(r, g, b, a);
    }

    public QColor(String name) {
        setNamedColor(name);
    }

    public QColor(QColor other) {
        r = other.r;
        g = other.g;
        b = other.b;
        a = other.a;
        valid = other.valid;
    }

    public void setNamedColor(String name) {
        valid = false;
        r = g = b = 0;
        a = 255;
        if (name == null) {
            return;
        }
        String n = name.trim().toLowerCase();
        if (n.startsWith("#")) {
            String hex = n.substring(1);
            try {
                long v = Long.parseLong(hex, 16);
                // Qt 4 also accepts 9- and 12-digit forms, which give an invalid colour here, and
                // rejects the 8-digit form that this stub reads as #AARRGGBB.
                switch (hex.length()) {
                case 3:
                    setRgb((int) (v >> 8 & 0xf) * 17, (int) (v >> 4 & 0xf) * 17, (int) (v & 0xf) * 17, 255);
                    return;
                case 6:
                    setRgb((int) (v >> 16 & 0xff), (int) (v >> 8 & 0xff), (int) (v & 0xff), 255);
                    return;
                case 8:
                    setRgb((int) (v >> 16 & 0xff), (int) (v >> 8 & 0xff), (int) (v & 0xff), (int) (v >> 24 & 0xff));
                    return;
                default:
                    return;
                }
            } catch (NumberFormatException e) {
                return;
            }
        }
        // Qt knows the whole SVG colour-name list; this stub knows only these names and
        // "transparent", and any other name gives an invalid colour.
        String[] names = {"black", "000000", "white", "ffffff", "red", "ff0000", "green", "008000", "blue", "0000ff",
            "yellow", "ffff00", "cyan", "00ffff", "magenta", "ff00ff", "gray", "808080", "grey", "808080",
            "darkgray", "a9a9a9", "lightgray", "d3d3d3", "orange", "ffa500"};
        for (int i = 0; i < names.length; i += 2) {
            if (names[i].equals(n)) {
                setNamedColor("#" + names[i + 1]);
                return;
            }
        }
        if (n.equals("transparent")) {
            setRgb(0, 0, 0, 0);
        }
    }

    public int red() {
        return r;
    }

    public int green() {
        return g;
    }

    public int blue() {
        return b;
    }

    public int alpha() {
        return a;
    }

    public int rgb() {
        return 0xff000000 | r << 16 | g << 8 | b;
    }

    public int rgba() {
        return a << 24 | r << 16 | g << 8 | b;
    }

    public void setRgb(int r, int g, int b) {
        setRgb(r, g, b, 255);
    }

    /**
     * Out-of-range parts are clamped to 0..255 here, while Qt 4 warns and makes the colour
     * invalid.
     */
    public void setRgb(int r, int g, int b, int a) {
        this.r = clamp(r);
        this.g = clamp(g);
        this.b = clamp(b);
        this.a = clamp(a);
        valid = true;
    }

    public void setAlpha(int alpha) {
        a = clamp(alpha);
    }

    public void setAlphaF(double alpha) {
        a = clamp((int) Math.round(alpha * 255));
    }

    /**
     * This stub converts HSV and HSL at once to RGB and keeps only RGB, so hue() is computed back
     * from rounded RGB values and can differ slightly from the hue that was set; Qt 4 stores the
     * HSV or HSL values as given.
     */
    public void setHsv(int h, int s, int v) {
        double sat = clamp(s) / 255.0;
        double val = clamp(v) / 255.0;
        double c = val * sat;
        setFromHue(h, c, val - c);
    }

    public static QColor fromRgb(int r, int g, int b) {
        return new QColor(r, g, b);
    }

    public static QColor fromHsv(int h, int s, int v) {
        QColor c = new QColor();
        c.setHsv(h, s, v);
        return c;
    }

    public boolean isValid() {
        return valid;
    }

    // HSV as Qt gives it: hue 0..359 (-1 for a grey), saturation and value 0..255
    public int hue() {
        int max = Math.max(r, Math.max(g, b));
        int d = max - Math.min(r, Math.min(g, b));
        if (d == 0) {
            return -1;
        }
        double h;
        if (max == r) {
            h = (double) (g - b) / d;
        } else if (max == g) {
            h = (double) (b - r) / d + 2;
        } else {
            h = (double) (r - g) / d + 4;
        }
        return ((int) Math.round(h * 60) + 360) % 360;
    }

    public int saturation() {
        int max = Math.max(r, Math.max(g, b));
        return max == 0 ? 0 : (int) Math.round(255.0 * (max - Math.min(r, Math.min(g, b))) / max);
    }

    public int value() {
        return Math.max(r, Math.max(g, b));
    }

    public void setHsl(int h, int s, int l) {
        double sat = clamp(s) / 255.0;
        double light = clamp(l) / 255.0;
        double c = (1 - Math.abs(2 * light - 1)) * sat;
        setFromHue(h, c, light - c / 2);
    }

    private void setFromHue(int h, double chroma, double m) {
        double hue = h < 0 ? 0 : (h % 360) / 60.0;
        double x = chroma * (1 - Math.abs(hue % 2 - 1));
        double[] rgb;
        if (h < 0) {
            rgb = new double[] {0, 0, 0};
        } else if (hue < 1) {
            rgb = new double[] {chroma, x, 0};
        } else if (hue < 2) {
            rgb = new double[] {x, chroma, 0};
        } else if (hue < 3) {
            rgb = new double[] {0, chroma, x};
        } else if (hue < 4) {
            rgb = new double[] {0, x, chroma};
        } else if (hue < 5) {
            rgb = new double[] {x, 0, chroma};
        } else {
            rgb = new double[] {chroma, 0, x};
        }
        setRgb((int) Math.round((rgb[0] + m) * 255), (int) Math.round((rgb[1] + m) * 255),
                (int) Math.round((rgb[2] + m) * 255), a);
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    public QColor clone() {
        return new QColor(this);
    }

    /**
     * Qt 4 also compares the colour spec, so an HSV colour never equals an RGB colour there, while
     * here it equals its RGB form.
     */
    public boolean equals(Object o) {
        if (!(o instanceof QColor)) {
            return false;
        }
        QColor c = (QColor) o;
        return c.valid == valid && c.rgba() == rgba();
    }

    public int hashCode() {
        return rgba();
    }

    public String toString() {
        return "QColor(" + r + ", " + g + ", " + b + ", " + a + ")";
    }
}
