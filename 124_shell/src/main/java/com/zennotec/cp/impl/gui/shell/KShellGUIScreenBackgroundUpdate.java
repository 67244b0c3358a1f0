/*
 * Paints the shared scene's background with the colour given at construction, wrapping it in a new
 * solid QBrush. The object returned by KUtils.getScene() must be a QGraphicsScene for the cast to
 * succeed.
 */
package com.zennotec.cp.impl.gui.shell;

import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QGraphicsScene;

class KShellGUIScreenBackgroundUpdate extends QTRunnable {
    private final KShellGUI shell;
    private final QColor backgroundColor;

    KShellGUIScreenBackgroundUpdate(KShellGUI gui, QColor color) {
        this.shell = gui;
        this.backgroundColor = color;
    }

    @Override
    public void safeRun() {
        ((QGraphicsScene) KUtils.getScene())
                .setBackgroundBrush(new QBrush(backgroundColor));
    }
}
