// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QPixmapCache (draws nothing): the pixmap cache limit in kilobytes.
package com.trolltech.qt.gui;

import com.trolltech.qt.QtJambiObject;

public class QPixmapCache extends QtJambiObject {
    private static volatile int cacheLimit = 10240;

    public static void setCacheLimit(int kilobytes) {
        cacheLimit = kilobytes;
    }

    public static void clear() {
    }
}
