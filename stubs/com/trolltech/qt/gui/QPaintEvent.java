// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QPaintEvent (draws nothing): the paint event a widget gets, with the rectangle to paint.
package com.trolltech.qt.gui;

import com.trolltech.qt.core.QEvent;
import com.trolltech.qt.core.QRect;

public class QPaintEvent extends QEvent {
    private final QRect rect;

    public QPaintEvent(QRect rect) {
        super(QEvent.Type.Paint);
        this.rect = rect == null ? new QRect() : rect;
    }

    public QRect rect() {
        return rect.clone();
    }
}
