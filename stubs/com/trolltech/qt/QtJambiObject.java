// Stand-in for Qt Jambi 4 com.trolltech.qt.QtJambiObject (draws nothing).
package com.trolltech.qt;

import java.util.concurrent.atomic.AtomicLong;

public class QtJambiObject extends QSignalEmitter implements QtJambiInterface {
    private static final AtomicLong NEXT_ID = new AtomicLong();

    /**
     * nativeId counts up here; Qt Jambi gives native pointers.
     */
    private volatile long nativeId = NEXT_ID.incrementAndGet();

    public long nativeId() {
        return nativeId;
    }

    public void dispose() {
        if (nativeId != 0) {
            nativeId = 0;
            disposed();
        }
    }

    protected void disposed() {
    }
}
