// Stand-in for Qt Jambi 4 com.trolltech.qt.core.QTimer (draws nothing): emits timeout on the GUI thread.
package com.trolltech.qt.core;

public class QTimer extends QObject {
    public final Signal0 timeout = new Signal0();

    private int interval;
    private boolean singleShot;
    private Tick pending;

    private final class Tick implements Runnable {
        QCoreApplication.Task task;

        public void run() {
            fire(this);
        }
    }

    public QTimer() {
    }

    public synchronized void setInterval(int msec) {
        interval = msec;
        if (pending != null) {
            schedule();
        }
    }

    public synchronized int interval() {
        return interval;
    }

    public synchronized void setSingleShot(boolean singleShot) {
        this.singleShot = singleShot;
    }

    public synchronized boolean isActive() {
        return pending != null;
    }

    public synchronized void start(int msec) {
        interval = msec;
        schedule();
    }

    public synchronized void start() {
        schedule();
    }

    public synchronized void stop() {
        if (pending != null) {
            pending.task.cancelled = true;
            pending = null;
        }
    }

    private void schedule() {
        stop();
        pending = new Tick();
        pending.task = QCoreApplication.post(pending, interval);
    }

    private void fire(Tick tick) {
        synchronized (this) {
            if (tick != pending) {
                return;
            }
            if (singleShot) {
                pending = null;
            } else {
                schedule();
            }
        }
        timeout.emit();
    }

    public void dispose() {
        stop();
        super.dispose();
    }
}
