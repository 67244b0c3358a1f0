// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QApplication (draws nothing): the application object; startGuiThread runs the event loop on one GUI thread.
// The panel runs Qt on the program's main thread, and the shell (061) knows the GUI thread by its name starting with "main".
package com.trolltech.qt.gui;

import com.trolltech.qt.core.QCoreApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public class QApplication extends QCoreApplication {
    private static final Set<QWidget> WIDGETS = Collections.newSetFromMap(new WeakHashMap<QWidget, Boolean>());
    private static String[] arguments = new String[0];

    private QApplication() {
    }

    public static synchronized void initialize(String[] args) {
        if (instance() == null) {
            arguments = args == null ? new String[0] : args.clone();
            setInstance(new QApplication());
        }
    }

    public static QApplication instance() {
        return (QApplication) QCoreApplication.instance();
    }

    public static Thread startGuiThread(final String[] args) {
        final Thread thread = new Thread(new Runnable() {
            public void run() {
                initialize(args);
                exec();
            }
        }, "main Qt GUI thread");
        thread.setDaemon(true);
        thread.start();
        try {
            // startGuiThread has no counterpart in Qt Jambi; it waits up to 10000 ms for the event
            // loop and throws IllegalStateException if the loop has not started, while an
            // interrupt just returns the thread.
            if (!awaitLoop(10000)) {
                throw new IllegalStateException("The Qt GUI thread did not start");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return thread;
    }

    private static QWidget activeWindow;
    private static QDesktopWidget desktop;

    public static synchronized void setActiveWindow(QWidget window) {
        activeWindow = window;
    }

    public static synchronized QWidget activeWindow() {
        return activeWindow;
    }

    public static synchronized QDesktopWidget desktop() {
        if (desktop == null) {
            desktop = new QDesktopWidget();
        }
        return desktop;
    }

    public static List<QWidget> allWidgets() {
        synchronized (WIDGETS) {
            return new ArrayList<QWidget>(WIDGETS);
        }
    }

    static void register(QWidget widget, boolean add) {
        synchronized (WIDGETS) {
            if (add) {
                WIDGETS.add(widget);
            } else {
                WIDGETS.remove(widget);
            }
        }
    }
}
