// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QGraphicsSceneEvent (draws nothing): the base of scene events.
package com.trolltech.qt.gui;

import com.trolltech.qt.core.QEvent;

public class QGraphicsSceneEvent extends QEvent {
    public QGraphicsSceneEvent(Type type) {
        super(type);
    }
}
