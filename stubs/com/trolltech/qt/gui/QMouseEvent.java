// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QMouseEvent (draws nothing): a mouse event on a widget with its button and position.
package com.trolltech.qt.gui;

import com.trolltech.qt.core.QEvent;
import com.trolltech.qt.core.QPoint;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.Qt;

public class QMouseEvent extends QEvent {
    private final QPointF pos;
    private final Qt.MouseButton button;

    public QMouseEvent(Type type, QPoint pos, Qt.MouseButton button) {
        super(type);
        this.pos = new QPointF(pos);
        this.button = button;
    }

    public Qt.MouseButton button() {
        return button;
    }

    public QPoint pos() {
        return pos.toPoint();
    }

    public QPointF posF() {
        return pos.clone();
    }
}
