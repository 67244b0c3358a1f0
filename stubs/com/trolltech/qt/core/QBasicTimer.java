// Stand-in for Qt Jambi 4 com.trolltech.qt.core.QBasicTimer (draws nothing): sends QTimerEvents to an object on the GUI thread.
package com.trolltech.qt.core;

import com.trolltech.qt.QtJambiObject;

import java.util.concurrent.atomic.AtomicInteger;

public class QBasicTimer extends QtJambiObject {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private QTimer timer;
    private QObject receiver;
    private int id;

    public synchronized void start(int msec, QObject receiver) {
        stop();
        this.receiver = receiver;
        id = NEXT_ID.incrementAndGet();
        timer = new QTimer();
        timer.timeout.connect(this, "fire()");
        timer.start(msec);
    }

    public synchronized int timerId() {
        return id;
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.dispose();
            timer = null;
            id = 0;
        }
    }

    private void fire() {
        QObject target;
        int timerId;
        synchronized (this) {
            target = receiver;
            timerId = id;
        }
        if (timerId != 0) {
            QCoreApplication.sendEvent(target, new QTimerEvent(timerId));
        }
    }
}
