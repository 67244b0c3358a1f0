// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QFont (draws nothing): family, size, weight; gives simple computed glyph metrics.
package com.trolltech.qt.gui;

import com.trolltech.qt.QtJambiObject;
import com.trolltech.qt.core.Qt;

public class QFont extends QtJambiObject {
    private String family;
    private int pointSize = 12;
    private int pixelSize = -1;
    private int weight = 50;
    private boolean italic;

    /**
     * Qt takes the application's default font; this stub uses an empty family, 12 points and
     * weight 50.
     */
    public QFont() {
        this("");
    }

    public QFont(String family) {
        this.family = family;
    }

    public QFont(String family, int pointSize, int weight) {
        this.family = family;
        this.pointSize = pointSize;
        this.weight = weight;
    }

    public String family() {
        return family;
    }

    public int pointSize() {
        return pointSize;
    }

    public int pixelSize() {
        return pixelSize;
    }

    public void setPixelSize(int pixelSize) {
        this.pixelSize = pixelSize;
        pointSize = -1;
    }

    public int weight() {
        return weight;
    }

    public boolean bold() {
        return weight > 50;
    }

    public void setBold(boolean bold) {
        weight = bold ? 75 : 50;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    /**
     * Metrics come from fixed ratios rather than real glyphs: 12 points give 16 pixels, ascent
     * ceil(14.88) = 15 and descent ceil(3.84) = 4, and italic changes nothing.
     */
    double pixels() {
        return pixelSize > 0 ? pixelSize : Math.max(1, pointSize) * 96.0 / 72.0;
    }

    double ascent() {
        return Math.ceil(pixels() * 0.93);
    }

    double descent() {
        return Math.ceil(pixels() * 0.24);
    }

    double charWidth(char c) {
        double factor;
        if (" .,:;'|!iljtfrI()[]".indexOf(c) >= 0) {
            factor = 0.3;
        } else if ("mwMW@".indexOf(c) >= 0) {
            factor = 0.85;
        } else if (Character.isUpperCase(c)) {
            factor = 0.67;
        } else if (Character.isDigit(c)) {
            factor = 0.56;
        } else {
            factor = 0.52;
        }
        return pixels() * factor * (bold() ? 1.07 : 1.0);
    }

    double textWidth(String text) {
        double w = 0;
        for (int i = 0; i < text.length(); i++) {
            w += charWidth(text.charAt(i));
        }
        return w;
    }

    String elide(String text, Qt.TextElideMode mode, double width) {
        if (text == null || textWidth(text) <= width || mode == Qt.TextElideMode.ElideNone) {
            return text;
        }
        String dots = "\u2026";
        for (int keep = text.length() - 1; keep > 0; keep--) {
            String candidate;
            switch (mode) {
            case ElideLeft:
                candidate = dots + text.substring(text.length() - keep);
                break;
            case ElideMiddle:
                candidate = text.substring(0, (keep + 1) / 2) + dots + text.substring(text.length() - keep / 2);
                break;
            default:
                candidate = text.substring(0, keep) + dots;
            }
            if (textWidth(candidate) <= width) {
                return candidate;
            }
        }
        return textWidth(dots) <= width ? dots : "";
    }

    public QFont clone() {
        QFont f = new QFont(family, pointSize, weight);
        f.pixelSize = pixelSize;
        f.italic = italic;
        return f;
    }

    public String toString() {
        return "QFont(" + family + ", " + (pixelSize > 0 ? pixelSize + "px" : pointSize + "pt") + ", " + weight + ")";
    }
}
