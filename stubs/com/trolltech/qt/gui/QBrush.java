// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QBrush (draws nothing): a colour, gradient or pixmap fill.
package com.trolltech.qt.gui;

import com.trolltech.qt.QtJambiObject;

public class QBrush extends QtJambiObject {
    public static final QBrush NoBrush = new QBrush();

    private QColor color = new QColor(0, 0, 0);
    private QGradient gradient;
    private QPixmap texture;
    private boolean filled;

    public QBrush() {
    }

    public QBrush(QColor color) {
        this.color = color.clone();
        filled = true;
    }

    public QBrush(QGradient gradient) {
        this.gradient = gradient.clone();
        filled = true;
    }

    public QBrush(QPixmap pixmap) {
        this.texture = pixmap;
        filled = true;
    }

    public void setColor(QColor color) {
        this.color = color.clone();
        // Setting a colour on a brush made with no arguments makes it fill in this stub, while Qt
        // keeps the NoBrush style and only changes the colour.
        if (gradient == null && texture == null) {
            filled = true;
        }
    }

    public QGradient gradient() {
        return gradient;
    }

    public boolean equals(Object o) {
        if (!(o instanceof QBrush)) {
            return false;
        }
        QBrush b = (QBrush) o;
        // Gradients are compared by identity here, and the constructor clones them, so two brushes
        // built from one gradient are unequal; Qt compares the gradients' contents.
        return b.filled == filled && b.color.equals(color) && b.gradient == gradient && b.texture == texture;
    }

    public int hashCode() {
        return color.hashCode();
    }
}
