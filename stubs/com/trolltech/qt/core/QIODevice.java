// Stand-in for Qt Jambi 4 com.trolltech.qt.core.QIODevice (draws nothing): a device read through readData.
package com.trolltech.qt.core;

public abstract class QIODevice extends QObject {
    /**
     * A device starts open here, while a Qt QIODevice starts closed until open().
     */
    private boolean open = true;

    protected abstract int readData(byte[] data);

    protected abstract int writeData(byte[] data);

    public boolean isSequential() {
        return false;
    }

    public void close() {
        open = false;
    }

    public final int read(byte[] data) {
        return open ? readData(data) : -1;
    }
}
