// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QIcon (draws nothing): an icon made from a pixmap.
package com.trolltech.qt.gui;

import com.trolltech.qt.QtJambiObject;
import com.trolltech.qt.core.Qt;

public class QIcon extends QtJambiObject {
    private final QPixmap pixmap;

    public QIcon(QPixmap pixmap) {
        this.pixmap = pixmap;
    }

    /**
     * The icon of an image file; a missing file gives a null icon.
     */
    public QIcon(String fileName) {
        this(new QPixmap(fileName));
    }

    public boolean isNull() {
        return pixmap == null || pixmap.isNull();
    }

    /**
     * The icon at the given size, or a null pixmap for a null icon.
     */
    public QPixmap pixmap(int extent) {
        // Small pixmaps are enlarged here; Qt never scales an icon up.
        return isNull() ? new QPixmap() : pixmap.scaled(extent, extent, Qt.AspectRatioMode.KeepAspectRatio);
    }
}
