// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QIcon (draws nothing): an icon made from a pixmap.
package com.trolltech.qt.gui;

import com.trolltech.qt.QtJambiObject;

public class QIcon extends QtJambiObject {
    private final QPixmap pixmap;

    public QIcon(QPixmap pixmap) {
        this.pixmap = pixmap;
    }
}
