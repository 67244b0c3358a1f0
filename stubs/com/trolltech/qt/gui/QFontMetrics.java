// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QFontMetrics (draws nothing): computed integer metrics of a QFont.
package com.trolltech.qt.gui;

import com.trolltech.qt.QtJambiObject;
import com.trolltech.qt.core.Qt;

public class QFontMetrics extends QtJambiObject {
    private final QFont font;

    public QFontMetrics(QFont font) {
        this.font = font.clone();
    }

    public int ascent() {
        return (int) font.ascent();
    }

    public int descent() {
        return (int) font.descent();
    }

    public int height() {
        // Qt 4 adds 1 for the baseline to ascent plus descent; here 15 + 4 gives 19 rather than
        // 20.
        return (int) (font.ascent() + font.descent());
    }

    public int lineSpacing() {
        return height();
    }

    public int width(String text) {
        return (int) Math.round(font.textWidth(text));
    }

    public int width(char c) {
        return (int) Math.round(font.charWidth(c));
    }

    public String elidedText(String text, Qt.TextElideMode mode, int width) {
        return font.elide(text, mode, width);
    }
}
