// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QAbstractScrollArea (draws nothing): a frame with a viewport widget.
package com.trolltech.qt.gui;

import com.trolltech.qt.core.Qt;

public class QAbstractScrollArea extends QFrame {
    private final QWidget viewport;

    public QAbstractScrollArea(QWidget parent) {
        super(parent);
        viewport = new QWidget(this);
        viewport.show();
    }

    public QWidget viewport() {
        return viewport;
    }

    /**
     * Ignored; there are no scroll bars here.
     */
    public void setVerticalScrollBarPolicy(Qt.ScrollBarPolicy policy) {
    }

    public void setHorizontalScrollBarPolicy(Qt.ScrollBarPolicy policy) {
    }
}
