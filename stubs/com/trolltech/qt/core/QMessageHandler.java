// Stand-in for Qt Jambi 4 com.trolltech.qt.core.QMessageHandler (draws nothing): receives the toolkit's messages.
package com.trolltech.qt.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class QMessageHandler {
    private static final List<QMessageHandler> HANDLERS = new CopyOnWriteArrayList<QMessageHandler>();

    public abstract void debug(String message);

    public abstract void warning(String message);

    public abstract void critical(String message);

    public abstract void fatal(String message);

    public static void installMessageHandler(QMessageHandler handler) {
        HANDLERS.add(handler);
    }

    public static void removeMessageHandler(QMessageHandler handler) {
        HANDLERS.remove(handler);
    }

    /**
     * Only dispatchWarning reaches handlers here; Qt sends them all its messages.
     */
    static void dispatchWarning(String message) {
        for (QMessageHandler handler : HANDLERS) {
            handler.warning(message);
        }
    }
}
