// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QImageIOHandler (draws nothing): the image reader options.
package com.trolltech.qt.gui;

import com.trolltech.qt.QtJambiObject;

public abstract class QImageIOHandler extends QtJambiObject {
    public enum ImageOption {
        Size
    }
}
