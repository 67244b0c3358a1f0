// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QFontMetricsF (draws nothing): computed metrics of a QFont.
package com.trolltech.qt.gui;

import com.trolltech.qt.QtJambiObject;
import com.trolltech.qt.core.Qt;

public class QFontMetricsF extends QtJambiObject {
    private final QFont font;

    public QFontMetricsF(QFont font) {
        this.font = font.clone();
    }

    public double ascent() {
        return font.ascent();
    }

    public double descent() {
        return font.descent();
    }

    public double height() {
        return font.ascent() + font.descent();
    }

    public double lineSpacing() {
        return height();
    }

    /**
     * This width is a sum of per-character estimates from QFont, not a measurement of shaped
     * glyphs as in Qt.
     */
    public double width(String text) {
        return font.textWidth(text);
    }

    public double width(char c) {
        return font.charWidth(c);
    }

    public QFontMetricsF clone() {
        return new QFontMetricsF(font);
    }

    public String elidedText(String text, Qt.TextElideMode mode, double width) {
        return font.elide(text, mode, width);
    }
}
