// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QCloseEvent (draws nothing): asks a widget to close.
package com.trolltech.qt.gui;

import com.trolltech.qt.core.QEvent;

public class QCloseEvent extends QEvent {
    public QCloseEvent() {
        super(Type.Close);
    }
}
