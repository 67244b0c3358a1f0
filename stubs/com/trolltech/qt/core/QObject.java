// Stand-in for Qt Jambi 4 com.trolltech.qt.core.QObject (draws nothing): parent, name, event filters and events.
package com.trolltech.qt.core;

import com.trolltech.qt.QtJambiObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class QObject extends QtJambiObject {
    private final Thread creator = Thread.currentThread();
    private final List<QObject> eventFilters = new CopyOnWriteArrayList<QObject>();
    private QObject parent;
    private String objectName = "";

    public QObject() {
    }

    public QObject(QObject parent) {
        this.parent = parent;
    }

    public QObject parent() {
        return parent;
    }

    /**
     * Only the reference is stored here; in Qt the object also joins the parent's children and is
     * deleted with the parent.
     */
    public void setParent(QObject parent) {
        this.parent = parent;
    }

    public String objectName() {
        return objectName;
    }

    public void setObjectName(String name) {
        objectName = name == null ? "" : name;
    }

    public Thread thread() {
        return creator;
    }

    public void installEventFilter(QObject filter) {
        eventFilters.remove(filter);
        eventFilters.add(0, filter);
    }

    public void removeEventFilter(QObject filter) {
        eventFilters.remove(filter);
    }

    public boolean eventFilter(QObject watched, QEvent event) {
        return false;
    }

    public boolean event(QEvent event) {
        if (event instanceof QTimerEvent) {
            timerEvent((QTimerEvent) event);
            return true;
        }
        return false;
    }

    protected void timerEvent(QTimerEvent event) {
    }

    private final java.util.Map<Integer, QBasicTimer> timers = new java.util.concurrent.ConcurrentHashMap<Integer, QBasicTimer>();

    /**
     * Starts a repeating timer that sends QTimerEvents to this object on the GUI thread; returns its id.
     */
    public int startTimer(int interval) {
        // A negative interval is not refused here; Qt warns and returns 0.
        QBasicTimer timer = new QBasicTimer();
        timer.start(interval, this);
        int id = timer.timerId();
        timers.put(id, timer);
        return id;
    }

    public void killTimer(int id) {
        QBasicTimer timer = timers.remove(id);
        if (timer != null) {
            timer.stop();
        }
    }

    boolean deliver(QEvent event) {
        for (QObject filter : eventFilters) {
            if (filter.eventFilter(this, event)) {
                return true;
            }
        }
        return event(event);
    }
}
