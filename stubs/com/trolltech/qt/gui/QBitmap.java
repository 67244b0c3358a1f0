// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QBitmap (draws nothing): a one-bit pixmap used as a mask.
package com.trolltech.qt.gui;

public class QBitmap extends QPixmap {
    public QBitmap(QPixmap pixmap) {
        // Copies only the size; Qt converts the pixels.
        super(pixmap.width(), pixmap.height());
    }

    public QBitmap(String fileName) {
        super(fileName);
    }

    public boolean isQBitmap() {
        return true;
    }
}
