// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QPaintDevice (draws nothing): something a QPainter paints on.
package com.trolltech.qt.gui;

import com.trolltech.qt.QtJambiObject;

public abstract class QPaintDevice extends QtJambiObject {
    public abstract int width();

    public abstract int height();
}
