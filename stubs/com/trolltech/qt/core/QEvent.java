// Stand-in for Qt Jambi 4 com.trolltech.qt.core.QEvent (draws nothing): an event with its type and accepted flag.
package com.trolltech.qt.core;

import com.trolltech.qt.QtJambiObject;

public class QEvent extends QtJambiObject {
    public enum Type {
        Timer, MouseButtonPress, MouseButtonRelease, MouseButtonDblClick, MouseMove, ContextMenu, Move, Paint, Close, GraphicsSceneMouseMove, GraphicsSceneMousePress,
        GraphicsSceneMouseRelease, KeyPress, KeyRelease, User;

        /**
         * Custom event numbers (QEvent::User, 1000, and above) resolve to User; lower numbers are Qt's own types.
         */
        public static Type resolve(int value) {
            if (value >= 1000) {
                return User;
            }
            // Qt Jambi resolves Qt's own numbers too, but this stub throws for them.
            throw new IllegalArgumentException("Not a custom event type: " + value);
        }
    }

    private final Type type;
    private boolean accepted = true;

    public QEvent(Type type) {
        this.type = type;
    }

    public Type type() {
        return type;
    }

    public void accept() {
        accepted = true;
    }

    public void ignore() {
        accepted = false;
    }

    public boolean isAccepted() {
        return accepted;
    }
}
