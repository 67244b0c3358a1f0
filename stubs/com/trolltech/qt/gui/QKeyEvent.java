// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QKeyEvent (draws nothing): a key press or release with its key code and modifiers.
package com.trolltech.qt.gui;

import com.trolltech.qt.core.QEvent;
import com.trolltech.qt.core.Qt;

public class QKeyEvent extends QEvent {
    private final int key;
    private final Qt.KeyboardModifiers modifiers;

    public QKeyEvent(Type type, int key, Qt.KeyboardModifiers modifiers) {
        super(type);
        this.key = key;
        this.modifiers = modifiers;
    }

    public int key() {
        return key;
    }

    public Qt.KeyboardModifiers modifiers() {
        return modifiers;
    }

    /**
     * Always false here; Qt reports repeats from a held key.
     */
    public boolean isAutoRepeat() {
        return false;
    }
}
