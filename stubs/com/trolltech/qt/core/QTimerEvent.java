// Stand-in for Qt Jambi 4 com.trolltech.qt.core.QTimerEvent (draws nothing): the event a QBasicTimer sends.
package com.trolltech.qt.core;

public class QTimerEvent extends QEvent {
    /**
     * No timerId() getter, unlike Qt.
     */
    private final int timerId;

    public QTimerEvent(int timerId) {
        super(Type.Timer);
        this.timerId = timerId;
    }
}
