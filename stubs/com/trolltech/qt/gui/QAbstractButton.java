// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QAbstractButton (draws nothing): a button that emits released and clicked on a left-button release.
package com.trolltech.qt.gui;

import com.trolltech.qt.core.QEvent;
import com.trolltech.qt.core.Qt;

public class QAbstractButton extends QWidget {
    public final Signal0 released = new Signal0();
    public final Signal0 clicked = new Signal0();

    public QAbstractButton(QWidget parent) {
        super(parent);
    }

    public boolean event(QEvent event) {
        // Needs no earlier press or hit test, unlike Qt.
        if (event instanceof QMouseEvent && event.type() == QEvent.Type.MouseButtonRelease
                && ((QMouseEvent) event).button() == Qt.MouseButton.LeftButton) {
            released.emit();
            clicked.emit();
            return true;
        }
        return super.event(event);
    }
}
