// Stand-in for Qt Jambi 4 com.trolltech.qt.core.QTime (draws nothing): measures elapsed milliseconds.
package com.trolltech.qt.core;

import com.trolltech.qt.QtJambiObject;

public class QTime extends QtJambiObject {
    private long started = -1;

    public void start() {
        started = System.nanoTime() / 1000000;
    }

    /**
     * Unlike Qt's, this never wraps after a day.
     */
    public int elapsed() {
        return started < 0 ? 0 : (int) (System.nanoTime() / 1000000 - started);
    }
}
